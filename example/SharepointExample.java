/*
 * The dataset engine's part, for trying the jobs by hand: starts the back end in this JVM, reads one request file,
 * calls that job on SharepointServices or SharepointExcelServices as the engine does, and prints what comes back.
 * Not part of the shipped jar; the README gives the commands.
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galbelia.data.dao.DatasetDetails;
import com.galbelia.sharepoint.SharepointApp;
import com.galbelia.sharepoint.SharepointExcelServices;
import com.galbelia.sharepoint.SharepointServices;

import java.io.File;
import java.util.Map;
import java.util.function.Consumer;

import org.springframework.boot.SpringApplication;

public class SharepointExample {

	public static void main(String[] args) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		JsonNode request = mapper.readTree(new File(args[0]));
		SpringApplication.run(SharepointApp.class, "--app.repositoryLocation=example/repository");
		String job = request.get("job").asText();
		if (job.equals("test") || job.equals("files")) {
			@SuppressWarnings("unchecked")
			Map<String, Object> data = mapper.treeToValue(request.get("data"), Map.class);
			Map<String, Object> result = job.equals("test") ? new SharepointServices().testConnection(data)
					: new SharepointExcelServices().getDataSourceDetails(data, Map.of());
			System.out.println(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result));
			if (result != null && String.valueOf(result.get("connection")).startsWith("https://")) {
				System.out.println("Open that URL to sign in; the back end stays up for the callback (Ctrl+C to stop).");
				return;
			}
		} else {
			DatasetDetails details = mapper.treeToValue(request.get("details"), DatasetDetails.class);
			boolean[] stopped = { false };
			Consumer<Object> consumer = received -> {
				try {
					if (!stopped[0])
						System.out.println(mapper.writeValueAsString(received));
					stopped[0] |= "STOP".equals(received);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			};
			if (job.equals("metadata"))
				new SharepointServices().getMetaData(details, details.getSources().get(0), Map.of(), consumer,
						details.getDeptCode(), "example");
			else
				new SharepointServices().getData(details, details.getSources().get(0), Map.of(), consumer,
						details.getDeptCode(), "example");
		}
		System.exit(0);
	}
}
