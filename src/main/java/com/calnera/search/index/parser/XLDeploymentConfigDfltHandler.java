/*
 * Builds a map of Host objects keyed by hostname from a DeploymentConfig document streamed through
 * SAX. A stack of accepted element names enforces the nesting DeploymentConfig, then Host, then
 * PortRange or Role, then RoleAttribute. currentHost and currentRole carry the object being filled
 * between startElement and endElement. Elements in the wrong place are skipped, and endElement
 * pops the stack and clears the current object only when the closing name matches the stack top.
 */
package com.calnera.search.index.parser;

import exa.bee.deploy.v10.Host;
import exa.bee.deploy.v10.PortRange;
import exa.bee.deploy.v10.Role;
import exa.bee.deploy.v10.RoleAttribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XLDeploymentConfigDfltHandler extends DefaultHandler {
		
	private static final String TAG_DEPLOYMENT_CONFIG = "DeploymentConfig";
	private static final String TAG_PORT_RANGE = "PortRange";
	private static final String TAG_HOST = "Host";
	private static final String TAG_ROLE = "Role";
	private static final String TAG_ROLE_ATTRIBUTE = "RoleAttribute";
	
	private static final String ATTR_NAME = "name";
	private static final String ATTR_VALUE = "value";
	private static final String ATTR_START_PORT = "startPort";
	private static final String ATTR_LAST_PORT = "lastPort";
	private static final String ATTR_HOST_AGENT_PORT = "hostAgentPort";
	private static final String ATTR_HOSTNAME = "hostname";
	private static final String ATTR_INSTALL = "install";
	
	private final ArrayList<String> VALID_TAGS = new ArrayList<String>(Arrays.asList(TAG_DEPLOYMENT_CONFIG, 
			TAG_PORT_RANGE, TAG_HOST, TAG_ROLE, TAG_ROLE_ATTRIBUTE));
	
	private Stack<String> tagHierarchy = new Stack<String>();
	
	/**
	 * Keyed by the raw hostname attribute, so the first Host with a given name wins and later
	 * duplicates are ignored.
	 */
	private HashMap<String, Host> hosts = new HashMap<String, Host>();
	
	private Host currentHost = null;
	
	private Role currentRole = null;

	
	@Override
	public void startElement(String uri, String localName,
			String qName, Attributes attributes) throws SAXException {
		
		String tagName = qName.trim();
		
		if (VALID_TAGS.contains(tagName)) {
			
			if (TAG_DEPLOYMENT_CONFIG.equalsIgnoreCase(tagName) && tagHierarchy.isEmpty()) {
				
				tagHierarchy.add(tagName);
				
			} else if (TAG_HOST.equalsIgnoreCase(tagName) && 
					TAG_DEPLOYMENT_CONFIG.equalsIgnoreCase(tagHierarchy.peek())) {
				
				tagHierarchy.add(tagName);
				
				String hostname = attributes.getValue(ATTR_HOSTNAME);
				
				// A rejected Host is still pushed, so its end tag pops correctly, but currentHost
				// stays null, so its PortRange and Role children fail their currentHost check and
				// are skipped.
				if (hostname != null && !"".equals(hostname.trim()) && !hosts.containsKey(hostname)) {
					
					Host host = new Host();
					host.setHostname(hostname);
					
					String hostAgentPort = attributes.getValue(ATTR_HOST_AGENT_PORT);
					if (hostAgentPort != null && !"".equals(hostAgentPort.trim())) {
						// The text is trimmed first, so " 8080 " yields 8080, while non-numeric
						// text such as "80a" makes Integer.parseInt throw NumberFormatException,
						// which aborts the parse.
						host.setHostAgentPort(Integer.parseInt(hostAgentPort.trim()));
					}
					
					String install = attributes.getValue(ATTR_INSTALL);
					if (install != null && !"".equals(install.trim())) {
						host.setInstall(install);
					}
					
					hosts.put(hostname, host);
					currentHost = host;
				}
			} else if (TAG_PORT_RANGE.equalsIgnoreCase(tagName) && 
					TAG_HOST.equalsIgnoreCase(tagHierarchy.peek()) && currentHost != null) {
				
				tagHierarchy.add(tagName);
				
				PortRange portRange = new PortRange();
				
				String startPort = attributes.getValue(ATTR_START_PORT);
				
				if (startPort != null && !"".equals(startPort.trim()))
					portRange.setStartPort(Integer.parseInt(startPort.trim()));
				
				
				String lastPort = attributes.getValue(ATTR_LAST_PORT);
				
				if (lastPort != null && !"".equals(lastPort.trim()))
					portRange.setLastPort(Integer.parseInt(lastPort.trim()));
				
				// Each PortRange replaces the host's previous one, so only the last range under a
				// Host is kept.
				currentHost.setPortRange(portRange);
				
			} else if (TAG_ROLE.equalsIgnoreCase(tagName) && 
					TAG_HOST.equalsIgnoreCase(tagHierarchy.peek()) && currentHost != null) {
				
				tagHierarchy.add(tagName);
				
				String name = attributes.getValue(ATTR_NAME);
				
				if (name != null && !"".equals(name.trim())) {
					
					List<Role> roles = currentHost.getRole();
					if (roles == null)
						roles = new ArrayList<Role>();
					
					Role role = new Role();
					role.setName(name);
					// currentRole is set only for a Role with a non-blank name and stays until
					// that Role closes.
					currentRole = role;
					roles.add(role);
				}
				
			} else if (TAG_ROLE_ATTRIBUTE.equalsIgnoreCase(tagName) && 
					TAG_ROLE.equalsIgnoreCase(tagHierarchy.peek())) {
				
				tagHierarchy.add(tagName);
				
				String name = attributes.getValue(ATTR_NAME);
				String value = null;
				
				if (name != null && !"".equals(name.trim())) {
					// The value is read only after the name is known to be non-blank, and an
					// absent value attribute is stored as null.
					value = attributes.getValue(ATTR_VALUE);
					
					List<RoleAttribute> roleAttributes = currentRole.getRoleAttribute();				
					if (roleAttributes == null)
						roleAttributes = new ArrayList<RoleAttribute>();
					
					RoleAttribute roleAttribute = new RoleAttribute();
					roleAttribute.setName(name);
					roleAttribute.setValue(value);
					roleAttributes.add(roleAttribute);
				}
				
			}
			
		}
		
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		
		String tagName = qName.trim();
		
		if (VALID_TAGS.contains(tagName)) {
			
			// Each branch pops only when the closing tag matches the stack top, so end tags of
			// elements skipped on open leave the stack and the current objects untouched.
			if (TAG_ROLE_ATTRIBUTE.equalsIgnoreCase(tagName) && 
					TAG_ROLE_ATTRIBUTE.equalsIgnoreCase(tagHierarchy.peek())) {
				
				tagHierarchy.pop();
				
			} else if (TAG_ROLE.equalsIgnoreCase(tagName) && 
					TAG_ROLE.equalsIgnoreCase(tagHierarchy.peek())) {
				
				tagHierarchy.pop();
				// Cleared so the next Role under the same host does not pick up this role's
				// reference.
				currentRole = null;
				
			} else if (TAG_PORT_RANGE.equalsIgnoreCase(tagName) && 
					TAG_PORT_RANGE.equalsIgnoreCase(tagHierarchy.peek())) {
				
				tagHierarchy.pop();
				
			} else if (TAG_HOST.equalsIgnoreCase(tagName) && 
					TAG_HOST.equalsIgnoreCase(tagHierarchy.peek())) {
				
				tagHierarchy.pop();				
				// Cleared so PortRange or Role elements after this host closes are not attached to
				// it.
				currentHost = null;
				
			} else if (TAG_DEPLOYMENT_CONFIG.equalsIgnoreCase(tagName) && 
					TAG_DEPLOYMENT_CONFIG.equalsIgnoreCase(tagHierarchy.peek())) {
				
				tagHierarchy.pop();
				
			}
			
		}
		
	}
	
	/**
	 * Returns the handler's own map, so reusing the handler for another parse adds to it and skips
	 * hostnames already present.
	 */
	public HashMap<String, Host> getHosts(){
		return hosts;
	}

}
