package com.belrorel.webservice.soap.endpoint;

import com.belrorel.core.PersistenceException;
import com.belrorel.core.metadata.Template;
import com.belrorel.core.metadata.TemplateDAO;
import com.belrorel.core.security.user.User;
import com.belrorel.webservice.AbstractService;
import com.belrorel.webservice.model.WSAttribute;
import com.belrorel.webservice.model.WSTemplate;
import com.belrorel.webservice.soap.DocumentMetadataService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.jws.WebService;
import jakarta.xml.ws.WebServiceException;

/**
 * Stand-in for the document server's DocumentMetadata SOAP service: the templates of the
 * session's tenant
 */
@WebService(endpointInterface = "com.belrorel.webservice.soap.DocumentMetadataService", serviceName = "DocumentMetadata", targetNamespace = "http://ws.belrorel.com")
public class SoapDocumentMetadataService extends AbstractService implements DocumentMetadataService {

	@Override
	public List<WSTemplate> listTemplates(String sid) {
		User user = validateSession(sid);
		try {
			return TemplateDAO.get()
					.findByWhere("_entity.deleted = 0 and _entity.tenantId = :tenantId",
							Map.<String, Object>of("tenantId", user.getTenantId()), "order by _entity.name", null)
					.stream().map(AbstractService::toWSTemplate).toList();
		} catch (PersistenceException e) {
			throw error(e);
		}
	}

	@Override
	public long storeTemplate(String sid, WSTemplate wsTemplate) {
		User user = validateSession(sid);
		try {
			Template template = new Template();
			template.setTenantId(user.getTenantId());
			if (wsTemplate.getId() != 0) {
				template = TemplateDAO.get().findById(wsTemplate.getId());
				if (template == null || template.getDeleted() != 0)
					throw new WebServiceException("Template %d not found".formatted(wsTemplate.getId()));
			}
			template.setName(wsTemplate.getName());
			template.setDescription(wsTemplate.getDescription());
			Map<String, com.belrorel.core.metadata.Attribute> attributes = new HashMap<>();
			if (wsTemplate.getAttributes() != null)
				for (WSAttribute wsAttribute : wsTemplate.getAttributes())
					attributes.put(wsAttribute.getName(), toAttribute(wsAttribute));
			template.setAttributes(attributes);
			TemplateDAO.get().store(template);
			return template.getId();
		} catch (PersistenceException e) {
			throw error(e);
		}
	}
}
