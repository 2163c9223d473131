/*
 * Loads the shipped IdP configuration and changes element and attribute values in memory, checking
 * them through getters, through toString's XML and through the per-agent lookups keyed by entity
 * ID. It also writes small SwiftSP files whose Command elements name classes, to show the command
 * map instantiating them and refusing a class that cannot be found.
 */
package kr.co.jallalor.swift.common.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.co.jallalor.swift.common.profile.MessageValidator;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reading and changing configuration files, the command map, and the entity ID check. */
public class ConfigurationManagerTest {

	/**
	 * A relative path, so the tests must run with the project root as the working directory.
	 */
	private static final String SHIPPED = "src/main/resources/config/swift-idp-config.xml";
	private static final String SP = "https://sp.example.com/sp";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Public and static with an implicit no-argument constructor, so the command map can create it
	 * from its class name.
	 */
	public static class SsoCommand implements CommandProcess {
		public void requestProcess(HttpServletRequest request, HttpServletResponse response) {
		}
	}

	/**
	 * A subclass, so the getClass() checks below prove that each entry is created from its own
	 * class name and not from a shared parent.
	 */
	public static class SloCommand extends SsoCommand {
	}

	@Test
	public void shippedFileIsReadAndChanged() throws Exception {
		ConfigurationManager cm = new ConfigurationManager(SHIPPED, ConfigurationManager.SwiftIDP);
		// Checked before the CookieName element is changed below.
		assertEquals("_swift_idp_session", ConfigurationManager.IDP_SESSION_COOKIE_NAME);

		cm.setElementValue(ConfigurationManager.CookieName, "_changed");
		assertEquals("_changed", cm.getElementValue(ConfigurationManager.CookieName));
		// Index 0 selects the first SPAgent element.
		assertEquals(SP, cm.getAttributeValue(ConfigurationManager.SPAgent, ConfigurationManager.entityID, 0));
		cm.setAttributeValue(ConfigurationManager.SPAgent, ConfigurationManager.useSignature, "true");
		// The index-less getter reads back the value that the index-less setter wrote.
		assertEquals("true", cm.getAttributeValue(ConfigurationManager.SPAgent, ConfigurationManager.useSignature));
		// toString serializes the changed document, so the edits appear in the XML text.
		assertTrue(cm.toString().contains("<CookieName>_changed</CookieName>"));
		assertTrue(cm.toString().contains("useSignature=\"true\""));

		assertEquals("https://sp.example.com/sso", cm.getAgentElementValue(SP, ConfigurationManager.URL));
		cm.setAgentElementValue(SP, ConfigurationManager.URL, "https://sp.example.com/sso2");
		// Sets the index attribute on that agent's URL element, which is found by matching the
		// agent's entity ID.
		cm.setAgentAttributeValue(SP, ConfigurationManager.URL, ConfigurationManager.index, "1");
		assertEquals("https://sp.example.com/sso2", cm.getAgentElementValue(SP, ConfigurationManager.URL));
		assertEquals("1", cm.getAgentAttributeValue(SP, ConfigurationManager.URL, ConfigurationManager.index));
		// The shipped file has exactly one SPAgent.
		assertEquals(Collections.singletonList(SP), cm.getAgentIDList(ConfigurationManager.SPAgent));
		assertTrue(MessageValidator.checkEntityID(cm, SP));
	}

	private ConfigurationManager commands(String... classNames) throws Exception {
		StringBuilder xml = new StringBuilder("<SwiftSP>");
		for (int i = 0; i < classNames.length; i++) {
			// Commands are named by position; for example ("A", "B") gives <SwiftSP><Command
			// name="/cmd0" class="A"/><Command name="/cmd1" class="B"/></SwiftSP>.
			xml.append("<Command name=\"/cmd").append(i).append("\" class=\"").append(classNames[i]).append("\"/>");
		}
		File file = folder.newFile();
		// The whole document is written as a single line.
		Files.write(file.toPath(), Arrays.asList(xml.append("</SwiftSP>").toString()));
		return new ConfigurationManager(file.getPath(), "none");
	}

	@Test
	public void commandMapHoldsNamedCommands() throws Exception {
		Map<String, CommandProcess> map = commands(SsoCommand.class.getName(), SloCommand.class.getName()).getCommandMap();

		// One map entry for each Command element, keyed by its name attribute.
		assertEquals(2, map.size());
		assertEquals(SsoCommand.class, map.get("/cmd0").getClass());
		assertEquals(SloCommand.class, map.get("/cmd1").getClass());
	}

	@Test(expected = ClassNotFoundException.class)
	public void unknownCommandClassIsRefused() throws Exception {
		// The ClassNotFoundException from loading the named class propagates out of getCommandMap.
		commands("kr.co.jallalor.swift.NoSuchCommand").getCommandMap();
	}
}
