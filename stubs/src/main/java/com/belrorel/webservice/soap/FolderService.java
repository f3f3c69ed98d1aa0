package com.belrorel.webservice.soap;

import com.belrorel.webservice.model.WSFolder;

import java.util.List;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

/**
 * Stand-in for the document server's SOAP contract of the folders. Every operation takes the
 * session identifier first. The wrappers of delete and create are named apart from those of the
 * Document service.
 */
@WebService(name = "Folder", serviceName = "Folder", targetNamespace = "http://ws.belrorel.com")
public interface FolderService {

	/**
	 * @return the folder, or null if there is none
	 */
	@WebMethod
	@WebResult(name = "folder")
	WSFolder getFolder(@WebParam(name = "sid") String sid, @WebParam(name = "folderId") long folderId);

	/**
	 * The folder at a path from the root, like /Default/a/b
	 * 
	 * @return the folder, or null if there is none
	 */
	@WebMethod
	@WebResult(name = "folder")
	WSFolder findByPath(@WebParam(name = "sid") String sid, @WebParam(name = "path") String path);

	/**
	 * The folders right under a folder
	 */
	@WebMethod
	@WebResult(name = "folder")
	List<WSFolder> listChildren(@WebParam(name = "sid") String sid, @WebParam(name = "folderId") long folderId);

	/**
	 * The folders from the root down to the given one, both included
	 */
	@WebMethod
	@WebResult(name = "folders")
	List<WSFolder> getPath(@WebParam(name = "sid") String sid, @WebParam(name = "folderId") long folderId);

	/**
	 * Deletes a folder with what it contains
	 */
	@WebMethod
	@RequestWrapper(className = "com.belrorel.webservice.soap.jaxws.DeleteFolder")
	@ResponseWrapper(className = "com.belrorel.webservice.soap.jaxws.DeleteFolderResponse")
	void delete(@WebParam(name = "sid") String sid, @WebParam(name = "folderId") long folderId);

	/**
	 * Makes sure the folders of a path, like a/b/c, exist under a parent
	 * 
	 * @return the last folder of the path
	 */
	@WebMethod
	@WebResult(name = "folder")
	WSFolder createPath(@WebParam(name = "sid") String sid, @WebParam(name = "parentId") long parentId,
			@WebParam(name = "path") String path);

	@WebMethod
	void rename(@WebParam(name = "sid") String sid, @WebParam(name = "folderId") long folderId,
			@WebParam(name = "name") String name);

	/**
	 * Creates a folder with the given name in the given parent
	 * 
	 * @return the created folder
	 */
	@WebMethod
	@WebResult(name = "folder")
	@RequestWrapper(className = "com.belrorel.webservice.soap.jaxws.CreateFolder")
	@ResponseWrapper(className = "com.belrorel.webservice.soap.jaxws.CreateFolderResponse")
	WSFolder create(@WebParam(name = "sid") String sid, @WebParam(name = "folder") WSFolder folder);
}
