/*
 * Checks that CheckLicense reports false for a licence whose signature does not verify, and that
 * it throws when the licence file is missing.
 */
package kr.co.jallalor.swift.common.license;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The licence check refuses a licence that is missing or wrongly signed. */
public class CheckLicenseTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void licenceWithWrongSignatureIsRefused() throws Exception {
		File licence = folder.newFile("swift.lic");
		// The domain matches the one checked, but the signature is a Base64 value that is not a
		// valid signature over these fields.
		Files.write(licence.toPath(), Arrays.asList("domain=idp.example.com", "validity=Unlimited", "signature=c2lnbmF0dXJl"));

		// A bad signature gives false from Checked() instead of an exception.
		assertFalse(new CheckLicense("idp.example.com", licence.getPath()).Checked());
	}

	@Test(expected = FileNotFoundException.class)
	public void missingLicenceFileIsRefused() throws Exception {
		// The constructor itself reads the file, so the missing path fails here with
		// FileNotFoundException.
		new CheckLicense("idp.example.com", new File(folder.getRoot(), "none.lic").getPath());
	}
}
