/*
 * Streams rows or column metadata from SharePoint into the consumer `buf`, which is then sent the
 * string "STOP" so it knows the feed has ended. `fillBuffer` reads a per-department datasource
 * JSON and builds the shared static `SharepointApp.graphClient`, either from stored sign-in tokens
 * or from a tenant, client id and secret. A URL that ends in a file extension is downloaded and
 * handed to the CSV, JSON or Excel parser. Any other URL is treated as a folder: in metadata mode,
 * column definitions come from `metadataIN` or from `listDriveItemsRecursiveMetaData`, and
 * otherwise `SharepointCommon` walks the drive and feeds records.
 */
package com.galbelia.sharepoint;

import com.aivdata.data.service.ExcelCommon;
import com.aivdata.data.utility.CSVCommon;
import com.aivdata.data.utils.JsonCommon;
import com.galbelia.data.dao.DataCommonUtility;
import com.galbelia.data.dao.DatasetDetails;
import com.galbelia.data.dao.MetaData;
import com.galbelia.logs.AuditLoggerUtil;
import com.galbelia.sharepoint.sign.AivSharePointOAuthService;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.GraphServiceClient;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;

public class SharepointUtils implements Serializable {
	
	/**
	 * Dataset that owns this source; it supplies the repository root, the metadata flag the file
	 * parsers check, and the sibling sources used for column offsets.
	 */
	private DatasetDetails dsdetails;
	private List<String>colRequested;
	private String sourceName;
	/**
	 * Column metadata passed in by the caller; it may be reused as is in metadata mode.
	 */
	private List<MetaData>metadataIN;
	/**
	 * Chooses the folder branch in `fillBuffer`: true emits a metadata list, false emits records.
	 */
	private boolean metaFlag;
	private Connection con;
	private String hdsName;
	private String uName;
    final DatasetDetails.Source source;
    /**
     * Taken from the source in the constructor.
     */
    boolean isAdvanceScript=false;

	/**
	 * Copies the caller's lists, flags and details; the user name and the advanced-script flag are
	 * read from the source itself.
	 */
	public SharepointUtils(DatasetDetails.Source source,List<String>colRequested,String sourceName,List<MetaData>metadataIN,boolean metaFlag,DatasetDetails details,
			String traceid,boolean isexcel) {
		this.dsdetails=details;
		this.colRequested=colRequested;
		this.sourceName=sourceName;
		this.metadataIN=metadataIN;
		this.metaFlag=metaFlag;
		this.uName=source.getuName();
        this.source=source;
        this.isAdvanceScript=source.getisAdvanceScript();
	}
	
	/**
	 * Any exception is logged and followed by "STOP", so a consumer waiting for the end marker is
	 * not left hanging.
	 */
	public void fillBuffer(Consumer<Object> buf, String  executedFrom,int recordLimit,String deptCode,String traceid) {
		
		try {
            Map<String, MetaData> metData = null;
            if(metadataIN!=null){
                metData = new DataCommonUtility().getTransformedMetaData(metadataIN);
            }
            DatasetDetails.DataSource ext_ds=source.getDataSource();
            String  repoPath = dsdetails.getRepoLoc();  // your base repo
            String path = repoPath+"/"+deptCode+"/Resources/Datasources/"+ext_ds.getG_filename();
            Path repoBase = Paths.get(repoPath+"/").toAbsolutePath().normalize();
            Path dsBase = Paths.get(repoPath+"/"+deptCode+"/Resources/Datasources/").toAbsolutePath().normalize();
            Path dsFile = Paths.get(path).toAbsolutePath().normalize();
            // The normalized datasource file must sit strictly inside the department's Datasources
            // folder. For example, a file name of "../x.json" normalizes to Resources/x.json and
            // is rejected, and an empty name resolves to the folder itself and fails the equals
            // test.
            if (!dsBase.startsWith(repoBase) || !dsFile.startsWith(dsBase) || dsFile.equals(dsBase)) {
                throw new IllegalArgumentException("Invalid datasource file path: " + ext_ds.getG_filename());
            }

            // The datasource JSON is read here because the client-secret branch below takes
            // AZURE_TENANT_ID, AZURE_CLIENT_ID and AZURE_CLIENT_SECRET from it.
            JSONObject jo = new JSONObject(
            	    new String(Files.readAllBytes(Paths.get(path)), "UTF-8")
            	);

            String idsEnv=source.getUrl();
            String[]list=idsEnv.split(",");
            int count=0;
          
          // Key type "signin" (any case) uses delegated tokens saved as <datasource name>.ser
          // under the Datasources folder; every other key type authenticates as the application
          // with the client secret.
          if(ext_ds.getG_key_type().equalsIgnoreCase("signin"))
          {
            //signIn
            AivSharePointOAuthService aivSharePointOAuthService = new AivSharePointOAuthService();
            aivSharePointOAuthService.initFromJson(
                path, 
                SharepointApp.REPOSITORYLOCATION_PATH+"/"+deptCode +"/Resources/Datasources/",
                ext_ds.getName()
            );
          // A stored token that has not expired is used directly to build the Graph client.
          if(aivSharePointOAuthService.isAuthenticated(ext_ds.getName()))
          {
        	  //Authenticated
        	  //load file;
        	 aivSharePointOAuthService.loadGraphClientFromToken(ext_ds.getName());
          }
          else
          {
              // With no valid token, a refresh is tried only when a token file already exists;
              // otherwise the user has never signed in, so the method ends with "STOP" and no
              // data.
              if(Files.exists(Paths.get(SharepointApp.REPOSITORYLOCATION_PATH+"/"+deptCode +"/Resources/Datasources/", ext_ds.getName()+".ser")))
              {
        		//refresh token
            	  aivSharePointOAuthService.refreshToken(ext_ds.getName());
            	//check whether authenticated again or not
            	  if(aivSharePointOAuthService.isAuthenticated(ext_ds.getName()))
            	  {
               		 aivSharePointOAuthService.loadGraphClientFromToken(ext_ds.getName());
            	  }
            	  else {
                	  buf.accept("STOP");
                	  return;
            	  }
              }
              else {
            	  buf.accept("STOP");
            	  return;
              }
          }
            
          }
          else
          {
		//Get Client connection from Client Secret Key
		
        SharepointApp.graphClient =new GraphClientFactory().create(jo.getString("AZURE_TENANT_ID"),jo.getString("AZURE_CLIENT_ID"),jo.getString("AZURE_CLIENT_SECRET"));
          }
        //IF URL IS FILE
        String[] validFiles={".xlsx",".csv",".json",".parquet"};
        // Only a URL ending in one of these four extensions is fetched as a single file; anything
        // else is treated as a folder.
        if(Stream.of(validFiles).anyMatch(source.getUrl()::endsWith))
        {
        	
    	    URI uri = new URI(source.getUrl());

    	    String host = uri.getHost();

    	    // Example: the path "/sites/Team/Shared Documents/Folder/a.csv" splits into "",
    	    // "sites", "Team", "Shared Documents", "Folder", "a.csv", and the loop below finds
    	    // "sites" at index 1.
    	    String[] segments = uri.getPath().split("/");
    	    int index = -1;

    	    // find index of "sites" or "teams"
    	    for (int i = 0; i < segments.length; i++) {
    	        if (segments[i].equals("sites") || segments[i].equals("teams")) {
    	            index = i;
    	            break;
    	        }
    	    }

    	    // There must be a site name after "sites" or "teams".
    	    if (index == -1 || segments.length <= index + 1) {
    	        throw new IllegalArgumentException("Invalid SharePoint URL: could not find /sites/{siteName}");
    	    }

    	    // Build site path -> /sites/siteName
    	    StringBuilder sitePath = new StringBuilder();
    	    sitePath.append("/").append(segments[index]);
    	    sitePath.append("/").append(segments[index + 1]);

    	    // Build file path
    	    StringBuilder filePath = new StringBuilder();
    	    // Segments after the site name form the path inside the drive. In the example above
    	    // this gives "Folder/a.csv", because the library segment is dropped.
    	    for (int i = index + 2; i < segments.length; i++) {

    	        String segment = URLDecoder.decode(segments[i], StandardCharsets.UTF_8);

    	        if(segment.equals("Shared Documents"))
    	        	continue; // skip document library name

    	        if (filePath.length() > 0) {
    	            filePath.append("/");
    	        }
    	        filePath.append(segment);
    	    }

    	    // Graph addresses a site by path in the form "host:/sites/Team".
    	    String siteResource = host + ":" + sitePath;
    	    // Get Site
        	 Site site =SharepointApp. graphClient
    	            .sites(siteResource)
    	            .buildRequest()
    	            .get();

    	    // Get Drive
    	    Drive drive = SharepointApp. graphClient
    	            .sites(site.id)
    	            .drive()
    	            .buildRequest()
    	            .get();

    	    // Get file item
    	    DriveItem file = SharepointApp. graphClient
    	            .drives(drive.id)
    	            .root()
    	            .itemWithPath(filePath.toString())
    	            .buildRequest()
    	            .get();

    	    // The download uses the drive id from the item's parent reference together with the
    	    // item id.
    	    InputStream content = SharepointApp. graphClient
    	            .drives(file.parentReference.driveId)
    	            .items(file.id)
    	            .content()
    	            .buildRequest()
    	            .get();

        	// The path is cleared because each parser below is given the downloaded stream and a
        	// null path argument.
        	source.setFilePath(null);
        	if(source.getUrl().endsWith(".csv"))
			{
        		
        		CSVCommon csvService = new CSVCommon();
        		if(dsdetails.isMetaFlag())	
        			
        			csvService.iterateCSV(dsdetails, source, false, null, content, null, buf, deptCode, traceid);
    				else
    					csvService.iterateCSV(dsdetails, source, false, null, content, null, buf, deptCode, traceid);
    					// This call sits outside the if/else, so "STOP" is sent after either
    					// branch of the CSV read.
    					buf.accept("STOP");
            		return;

			}
			else if(source.getUrl().endsWith(".json"))
			{
				JsonCommon jsonCommon = new JsonCommon();
				if(dsdetails.isMetaFlag())
					  jsonCommon.getMetaDataFromFile(null,content,false,buf,dsdetails,deptCode,traceid);
				else
					jsonCommon.nestedJsonToTable(buf, null, content, deptCode, traceid);
					   buf.accept("STOP");
					return;
			}
			else if(source.getUrl().endsWith(".xlsx"))
			{
				
				ExcelCommon exc = new ExcelCommon();
				if(dsdetails.isMetaFlag())
					exc.getMetaDataXlsx(dsdetails,source, null, content,buf,deptCode,traceid);
				else
					exc.getDataXlsx(dsdetails,source, null, content,buf,deptCode,traceid);
				buf.accept("STOP");
				return;
			}
		else if(source.getUrl().endsWith(".parquet"))
			{
				// Parquet files are recognized but produce no rows, only the end marker.
				buf.accept("STOP");
				return;
			}
        	return;
        }
        //IF URL IS FOLDER
        //URL IS META
        else if(metaFlag)
        {
        List<MetaData>getMeta=new ArrayList<>();
              // reuse the passed metadata unless columns were requested or it runs from a pipeline
              if(!(colRequested!=null&&colRequested.size()!=0)&&metadataIN!=null&&metadataIN.size()>0&&executedFrom!=null&&!executedFrom.equalsIgnoreCase("pipeline"))
            	  getMeta=metadataIN;
              
             // When nothing can be reused, the columns are built from the shared column
             // configuration.
             if(getMeta==null||getMeta.size()<=0)
            	 getMeta=listDriveItemsRecursiveMetaData(SharepointApp.graphClient, null, null, source.getUrl(), metadataIN, colRequested, sourceName, traceid, deptCode);
              // The whole column list is sent to the consumer as one object, followed by the end
              // marker.
              buf.accept(getMeta);
              buf.accept("STOP");
           
        }
        else if(recordLimit==-1||(recordLimit>0&&recordLimit>count))
        {
    		new SharepointCommon().listDriveItemsRecursiveConsume(SharepointApp.graphClient, null, null, source.getUrl(),buf,metadataIN,colRequested, sourceName, traceid, deptCode);
    		count++;
        }
		buf.accept("STOP");
		return;
	} catch (Exception e) {
		// The numeric arguments are passed through to the audit logger as given.
		AuditLoggerUtil.log(6,2, SharepointUtils.class, e.getMessage(),
				traceid, deptCode, e);
		buf.accept("STOP");
	}
	return;
	}
	
	/*-- Method to get Metadata for the passed pipeline */
	 public List<MetaData> listDriveItemsRecursiveMetaData(
			 GraphServiceClient<?> client,
	            String siteId,
	            String parentId,
	            String url,
	            List<MetaData>metadataIN,
	            List<String> colRequested,String name,String traceid,String deptCode){
		    try {
		    	 List<MetaData>metaData=new ArrayList<>();
			      // Offsets this source's columns past all sources with a lower index. For
			      // example, two earlier sources with column lengths 3 and 4 give frontSize 7. A
			      // source index of -1 gives 0.
			      int frontSize =source.getSourceIndex()!=-1?dsdetails.getSources().stream().filter(z->z.getSourceIndex()<source.getSourceIndex()).mapToInt(z->z.getColLength()).sum():0;
		
	            Map<String, MetaData> metData = null;
	            if(metadataIN!=null){
	                metData = new DataCommonUtility().getTransformedMetaData(metadataIN);
	            }
	            ObjectMapper mapper = new ObjectMapper();
		    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    	            DriveItemCollectionPage items;
		    	            // The root listing result is not kept. The columns below come from the
		    	            // sharepointcols.json config file, not from drive items.
		    	            if (parentId == null) {
		    	                SharepointCommon sc=new SharepointCommon();
		    	                Drive drive=sc.getDefaultDriveForSite(url, client);
		      	              sc.listRootFolderItems(url, client, drive);

		    	            } else {
		    	                 items = client
		    	                        .sites(url)
		    	                        .drive()
		    	                        .items(parentId)
		    	                        .children()
		    	                        .buildRequest()
		    	                        .get();
		    	            }
		    	            
		    	            List<Map<String, Object>> allGrp =new ArrayList<>();
		    	            // If the config file is missing, allGrp stays empty and an empty
		    	            // metadata list is returned.
		    	            if(Paths.get(SharepointApp.REPOSITORYLOCATION_PATH+"/econfig/sharepointcols.json").toFile().exists())
		    	            {
		    	            	
		    	            	allGrp.addAll(mapper.readValue(Files.readAllBytes(Paths.get(SharepointApp.REPOSITORYLOCATION_PATH+"/econfig/sharepointcols.json")),
		    	            			new TypeReference<List<Map<String, Object>>>(){}));
		    	            }
		    	            	// An entry is kept if its "key" is in colRequested; a null or
		    	            	// empty colRequested keeps every entry.
		    	            	allGrp = allGrp.stream().filter( p->
		    	    			colRequested==null||colRequested.size()==0||(colRequested.size()>0&&(colRequested.contains((p.get("key"))))))
		    							.collect(Collectors.toList());
		    	    			String aliasKey=null;

		    	    			int k=0;
		    	    		
		    	    			    for(Map<String, Object>col : allGrp)
		    	    				{
		    	    					// Each config entry must have "key" and "type", or
		    	    					// toString throws and the catch below rethrows.
		    	    					aliasKey=col.get("key").toString();
		    	    					MetaData columnMeta=new MetaData();
		    	    					columnMeta.setKey(aliasKey);
		    	    					columnMeta.setAlias(aliasKey);
		    	    					columnMeta.setTableName(name);
		    	    					columnMeta.setIndex(k);
		    	    					// With frontSize 7, the first column (k = 0) gets
		    	    					// updatedIndex 7, so positions continue after the earlier
		    	    					// sources' columns.
		    	    					columnMeta.setUpdatedIndex(frontSize==0?k:frontSize+k);
		    	    					columnMeta.setType(col.get("type").toString());
		    	    					metaData.add(columnMeta);
		    	    				k++;
		    	    				}
		    	       return metaData;
		    } catch (Exception e) {
		    	 // The failure is logged and then rethrown wrapped, unlike `fillBuffer`, which
		    	 // swallows its errors.
		    	 AuditLoggerUtil.log(6,2, SharepointUtils.class, e.getMessage(),
	                    		   traceid, deptCode, e);
			throw new RuntimeException("Failed to build the SharePoint metadata: " + e.getMessage(), e);
		}
		    
         }
}
