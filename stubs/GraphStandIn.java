/*
 * Stand-in, for this machine only, for Microsoft's sign-in (login.microsoftonline.com) and SharePoint through
 * Microsoft Graph v1.0 (graph.microsoft.com), which can't be reached here. It is not the real service: it serves
 * HTTPS on 127.0.0.1:443 with the self-signed certificate in stubs/standin.p12; the JVM of the back end reaches it with
 * -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/standin.p12 -Djavax.net.ssl.trustStorePassword=changeit
 *
 * Run from the project's root: java stubs/GraphStandIn.java <data folder>
 *   <data folder>/apps                  one app a line: client_id client_secret
 *   <data folder>/<hostname>/sites/<Site>/...  the document library of https://<hostname>/sites/<Site>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers, from a folder tree on disk, the sign-in calls and the SharePoint site, drive and item
 * calls of Graph over local HTTPS. handle routes each request by its path. authorize records a
 * code in codes. token exchanges that code, or the client's own credentials, for a random access
 * token that it adds to tokens, and graph rejects any request whose bearer token is not in that
 * set. Sites, drives and items map to folders and files under root, and drive and item ids are the
 * base64url of the path relative to root.
 */
public class GraphStandIn {

	static Path root;
	static final Map<String, String> codes = new ConcurrentHashMap<>();
	static final Set<String> tokens = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws Exception {
		root = Paths.get(args[0]).toAbsolutePath().normalize();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/standin.p12")) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", GraphStandIn::handle);
		server.start();
		System.out.println("stand-in ready on 127.0.0.1:443, serving " + root);
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/v1.0/"))
				graph(ex, path.substring(5));
			else if (path.equals("/common/discovery/instance"))
				discovery(ex);
			else if (path.endsWith("/oauth2/v2.0/authorize"))
				authorize(ex, params(ex.getRequestURI().getRawQuery()));
			else if (path.endsWith("/oauth2/v2.0/token"))
				token(ex, path.split("/")[1], params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			else
				send(ex, 404, Map.of("error", "not_found", "error_description", "no such endpoint: " + path));
		} catch (RuntimeException e) {
			send(ex, 500, Map.of("error", "server_error", "error_description", String.valueOf(e)));
		} finally {
			ex.close();
		}
	}

	// ----------------- sign-in -----------------

	static void discovery(HttpExchange ex) throws IOException {
		String host = "login.microsoftonline.com";
		send(ex, 200, Map.of("tenant_discovery_endpoint", "https://" + host + "/common/v2.0/.well-known/openid-configuration",
				"api-version", "1.1", "metadata", List.of(Map.of("preferred_network", host, "preferred_cache", host,
						"aliases", List.of(host)))));
	}

	static void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
		if (secretOf(q.get("client_id")) == null || q.get("redirect_uri") == null) {
			send(ex, 400, Map.of("error", "invalid_request", "error_description", "unknown client_id or no redirect_uri"));
			return;
		}
		String code = UUID.randomUUID().toString();
		codes.put(code, q.get("client_id") + " " + q.get("redirect_uri"));
		String location = q.get("redirect_uri") + "?code=" + code + "&state="
				+ URLEncoder.encode(q.getOrDefault("state", ""), StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Location", location);
		// Unlike the real authorize endpoint, this one shows no sign-in page and redirects at once
		// with a code, and the tenant in the path is never checked.
		ex.sendResponseHeaders(302, -1);
	}

	static void token(HttpExchange ex, String tenant, Map<String, String> form) throws IOException {
		String clientId = form.get("client_id");
		String secret = secretOf(clientId);
		if (secret == null || !secret.equals(form.get("client_secret"))) {
			send(ex, 401, Map.of("error", "invalid_client", "error_description", "wrong client_id or client_secret"));
			return;
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("token_type", "Bearer");
		answer.put("expires_in", 3600);
		answer.put("ext_expires_in", 3600);
		answer.put("scope", form.getOrDefault("scope", "https://graph.microsoft.com/.default"));
		if ("authorization_code".equals(form.get("grant_type"))) {
			String issued = codes.remove(String.valueOf(form.get("code")));
			if (issued == null || !issued.equals(clientId + " " + form.get("redirect_uri"))) {
				send(ex, 400, Map.of("error", "invalid_grant", "error_description", "code not issued to this client and redirect_uri"));
				return;
			}
			String uid = UUID.randomUUID().toString();
			long now = Instant.now().getEpochSecond();
			Map<String, Object> claims = Map.of("oid", uid, "sub", uid, "tid", tenant, "preferred_username",
					"user@" + tenant, "iss", "https://login.microsoftonline.com/" + tenant + "/v2.0", "aud", clientId,
					"iat", now, "nbf", now, "exp", now + 3600, "ver", "2.0");
			// The id_token is unsigned here ("alg" none, empty signature), whereas the real
			// identity platform signs its id_tokens.
			answer.put("id_token", b64(json(Map.of("typ", "JWT", "alg", "none"))) + "." + b64(json(claims)) + ".");
			answer.put("client_info", b64(json(Map.of("uid", uid, "utid", tenant))));
		} else if (!"client_credentials".equals(form.get("grant_type"))) {
			send(ex, 400, Map.of("error", "unsupported_grant_type", "error_description", "grant_type " + form.get("grant_type")));
			return;
		}
		// The access token is a random UUID rather than a JWT as the real service issues. The
		// tokens set never drops it, so it keeps working past the 3600 seconds given in
		// expires_in.
		String accessToken = UUID.randomUUID().toString();
		tokens.add(accessToken);
		answer.put("access_token", accessToken);
		send(ex, 200, answer);
	}

	static String secretOf(String clientId) throws IOException {
		try (Stream<String> lines = Files.lines(root.resolve("apps"))) {
			return lines.map(l -> l.trim().split("\\s+")).filter(a -> a.length == 2 && a[0].equals(clientId))
					.map(a -> a[1]).findFirst().orElse(null);
		}
	}

	// ----------------- SharePoint through Graph -----------------

	static void graph(HttpExchange ex, String p) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
			send(ex, 401, graphError("InvalidAuthenticationToken", "Access token is empty or not issued here."));
			return;
		}
		Path site;
		String rest;
		if (p.startsWith("/sites/")) {
			String s = p.substring(7);
			int colon = s.indexOf(":/");
			int slash = s.indexOf('/');
			if (colon > 0 && colon < slash) {
				site = root.resolve(s.substring(0, colon) + s.substring(colon + 1).replaceFirst(":$", ""));
				rest = "";
			} else {
				String[] idAndRest = firstSegment(s);
				// Site ids here are "hostname,Site", whereas real Graph site ids are made of the
				// hostname and two GUIDs.
				site = root.resolve(idAndRest[0].replace(",", "/sites/"));
				rest = idAndRest[1];
			}
			if (!isSite(site)) {
				send(ex, 404, graphError("itemNotFound", "Requested site could not be found"));
				return;
			}
			if (rest.isEmpty()) {
				send(ex, 200, site(site));
				return;
			}
			if (!rest.startsWith("/drive")) {
				send(ex, 404, graphError("itemNotFound", "no such resource: " + p));
				return;
			}
			rest = rest.substring(6);
		} else if (p.startsWith("/drives/")) {
			String[] idAndRest = firstSegment(p.substring(8));
			site = decode(idAndRest[0]);
			rest = idAndRest[1];
			if (site == null || !isSite(site)) {
				send(ex, 404, graphError("itemNotFound", "Requested drive could not be found"));
				return;
			}
		} else {
			send(ex, 404, graphError("itemNotFound", "no such resource: " + p));
			return;
		}
		if (rest.isEmpty()) {
			send(ex, 200, Map.of("id", id(site), "name", "Documents", "driveType", "documentLibrary", "webUrl", webUrl(site, site)));
			return;
		}
		Path item;
		if (rest.startsWith("/root:")) {
			item = site.resolve(rest.substring(6).replaceFirst("^/", "").replaceFirst(":$", "")).normalize();
			rest = "";
		} else if (rest.startsWith("/root")) {
			item = site;
			rest = rest.substring(5);
		} else if (rest.startsWith("/items/")) {
			String[] idAndRest = firstSegment(rest.substring(7));
			item = decode(idAndRest[0]);
			rest = idAndRest[1];
		} else {
			item = null;
		}
		if (item == null || !item.startsWith(site) || !Files.exists(item)) {
			send(ex, 404, graphError("itemNotFound", "The resource could not be found."));
			return;
		}
		if (rest.isEmpty()) {
			send(ex, 200, item(site, item));
		} else if (rest.equals("/children")) {
			List<Object> children = new ArrayList<>();
			try (Stream<Path> list = Files.list(item)) {
				list.sorted().forEach(child -> children.add(item(site, child)));
			}
			// pages of 200 items, as Graph sends them by default
			int from = Integer.parseInt(params(ex.getRequestURI().getRawQuery()).getOrDefault("$skiptoken", "0"));
			Map<String, Object> page = new LinkedHashMap<>(Map.of("value", children.subList(from, Math.min(from + 200, children.size()))));
			if (from + 200 < children.size())
				page.put("@odata.nextLink", "https://graph.microsoft.com" + ex.getRequestURI().getRawPath() + "?$skiptoken=" + (from + 200));
			send(ex, 200, page);
		} else if (rest.equals("/content") && Files.isRegularFile(item)) {
			// The bytes are returned directly with status 200, whereas Graph answers a content
			// request with a 302 redirect to a download URL.
			byte[] bytes = Files.readAllBytes(item);
			ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
			ex.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		} else {
			send(ex, 404, graphError("itemNotFound", "no such resource: " + p));
		}
	}

	/** "id/rest/of/path" as { "id", "/rest/of/path" }. */
	static String[] firstSegment(String s) {
		int slash = s.indexOf('/');
		return slash < 0 ? new String[] { s, "" } : new String[] { s.substring(0, slash), s.substring(slash) };
	}

	static boolean isSite(Path site) {
		Path rel = root.relativize(site.normalize());
		return site.normalize().startsWith(root) && rel.getNameCount() == 3 && rel.getName(1).toString().equals("sites")
				&& Files.isDirectory(site);
	}

	static Map<String, Object> site(Path site) {
		Path rel = root.relativize(site);
		String name = rel.getName(2).toString();
		return Map.of("id", rel.getName(0) + "," + name, "name", name, "displayName", name, "webUrl",
				"https://" + rel.getName(0) + "/sites/" + name.replace(" ", "%20"));
	}

	static Map<String, Object> item(Path site, Path item) {
		try {
			BasicFileAttributes attributes = Files.readAttributes(item, BasicFileAttributes.class);
			Map<String, Object> json = new LinkedHashMap<>();
			json.put("id", id(item));
			json.put("name", item.equals(site) ? "root" : item.getFileName().toString());
			json.put("size", attributes.isDirectory() ? 0 : attributes.size());
			json.put("webUrl", webUrl(site, item));
			json.put("createdDateTime", attributes.creationTime().toInstant().truncatedTo(ChronoUnit.SECONDS).toString());
			json.put("lastModifiedDateTime", attributes.lastModifiedTime().toInstant().truncatedTo(ChronoUnit.SECONDS).toString());
			if (attributes.isDirectory()) {
				try (Stream<Path> list = Files.list(item)) {
					json.put("folder", Map.of("childCount", list.count()));
				}
			} else {
				String mime = URLConnection.guessContentTypeFromName(item.getFileName().toString());
				json.put("file", Map.of("mimeType", mime != null ? mime : "application/octet-stream"));
			}
			if (!item.equals(site))
				json.put("parentReference", Map.of("driveId", id(site), "id", id(item.getParent())));
			return json;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static String webUrl(Path site, Path item) {
		Map<String, Object> siteJson = site(site);
		String rel = site.relativize(item).toString().replace(" ", "%20");
		return siteJson.get("webUrl") + "/Shared%20Documents" + (rel.isEmpty() ? "" : "/" + rel);
	}

	/** Ids of drives and items: their path under the data folder, base64url. */
	static String id(Path path) {
		return b64(root.relativize(path).toString().replace('\\', '/'));
	}

	static Path decode(String id) {
		try {
			return root.resolve(new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8)).normalize();
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	static Map<String, Object> graphError(String code, String message) {
		return Map.of("error", Map.of("code", code, "message", message));
	}

	// ----------------- HTTP and JSON -----------------

	static Map<String, String> params(String raw) {
		Map<String, String> map = new LinkedHashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return map;
	}

	static void send(HttpExchange ex, int status, Object body) throws IOException {
		byte[] bytes = json(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static String b64(String text) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	static String json(Object value) {
		if (value instanceof Map<?, ?> map) {
			List<String> members = new ArrayList<>();
			map.forEach((k, v) -> members.add(json(k) + ":" + json(v)));
			return "{" + String.join(",", members) + "}";
		}
		if (value instanceof List<?> list)
			return "[" + String.join(",", list.stream().map(GraphStandIn::json).toList()) + "]";
		if (value instanceof Number || value instanceof Boolean)
			return value.toString();
		StringBuilder s = new StringBuilder("\"");
		for (char c : String.valueOf(value).toCharArray())
			s.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return s.append('"').toString();
	}
}
