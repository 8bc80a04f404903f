/*
 * Starts the Spring Boot application and keeps static state shared by the SharePoint classes: a
 * Graph client slot, the repository root, and pending sign-in details.
 */
package com.galbelia.sharepoint;

import com.microsoft.graph.requests.GraphServiceClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Request;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Component;

@Component
@SpringBootApplication
public class SharepointApp {
	public static void main(String[] args) {
		SpringApplication.run(SharepointApp.class, args);
	}
	public static GraphServiceClient<Request> graphClient;
	 public static String REPOSITORYLOCATION_PATH;
	    /**
	     * Spring injects the property into this instance setter, which copies it to the static
	     * field; an unset property leaves the field null.
	     */
	    @Value("${app.repositoryLocation:#{null}}")
	    public void setRepositoryLocation(String repositoryLocation) {
		 REPOSITORYLOCATION_PATH = repositoryLocation;
	    }
	 public static Map<String,Object> storedetails = new ConcurrentHashMap<>();
}
