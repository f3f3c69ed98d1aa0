package com.belrorel.server;

import java.io.IOException;
import java.io.InputStream;

import com.belrorel.core.document.Document;
import com.belrorel.core.document.DocumentDAO;
import com.belrorel.core.store.Store;
import com.belrorel.core.store.StoreResource;
import com.belrorel.util.spring.Context;
import com.belrorel.web.util.ServletUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Stand-in for the document server's download servlet (/download): sends the file of the current
 * version of the document docId, for the session sid.
 */
public class DownloadServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			ServletUtil.validateSession(request);
		} catch (ServletException e) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
			return;
		}
		try {
			Document document = DocumentDAO.get().findById(Long.parseLong(request.getParameter("docId")));
			if (document == null || document.getDeleted() != 0) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "No document " + request.getParameter("docId"));
				return;
			}
			response.setContentType("application/octet-stream");
			response.setHeader("Content-Disposition", "attachment; filename=\"%s\"".formatted(document.getFileName()));
			try (InputStream in = Context.get(Store.class).getStream(StoreResource.builder().document(document).build())) {
				in.transferTo(response.getOutputStream());
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e.getMessage(), e);
		}
	}
}
