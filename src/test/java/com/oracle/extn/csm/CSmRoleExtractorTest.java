/*
 * Tests CSmRoleExtractor.main end to end. Each test builds a one-entry jar with run, calls main
 * with that jar and an out.py path, and inspects the file written. The assertions expect ORA_
 * roles to be left out and no file to be written when nothing else remains.
 */
package com.oracle.extn.csm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs CSmRoleExtractor.main on CSM jars built in a temp folder.
 */
class CSmRoleExtractorTest {
	/**
	 * JUnit gives each test a fresh folder, so out.py is absent unless a test writes it first.
	 */
	@TempDir
	Path dir;

	@Test
	void writesEachCustomRoleOnce() throws IOException {
		// B_ROLE is in both lists and ORA_ROLE only in roles, so this checks that the lists are
		// merged without duplicates.
		String script = run("policy/OPSS-data.xml", new String[] {"A_ROLE", "ORA_ROLE", "B_ROLE"}, "B_ROLE", "C_ROLE");
		for(String role : new String[] {"'A_ROLE'", "'B_ROLE'", "'C_ROLE'"}) {
			// With limit -1, trailing empty strings are kept, so n matches give n+1 pieces. For
			// example, "x'A_ROLE'" splits into ["x", ""], which gives 2 - 1 = 1.
			assertEquals(1, script.split(role, -1).length - 1, script);
		}
		assertFalse(script.contains("ORA_ROLE") || script.contains("$$"), script);
	}

	@Test
	void rejectsWrongArguments() throws IOException {
		// The first call lacks the output argument; the second passes an empty .zip file as the
		// input.
		Path notJar = Files.createFile(dir.resolve("csm.zip"));
		assertThrows(IllegalArgumentException.class, () -> CSmRoleExtractor.main(new String[] {notJar.toString()}));
		assertThrows(IllegalArgumentException.class,
				() -> CSmRoleExtractor.main(new String[] {notJar.toString(), dir.resolve("out.py").toString()}));
	}

	@Test
	void writesNoFileWithoutCustomRoles() throws IOException {
		assertNull(run("opss.xml", new String[] {"ORA_ROLE"}, "ORA_OTHER"));
		// A_ROLE is custom, but "policy.xml" lacks opss, so no policy entry is found at all.
		assertNull(run("policy.xml", new String[] {"A_ROLE"}));
	}

	@Test
	void replacesExistingOutput() throws IOException {
		Files.writeString(dir.resolve("out.py"), "old content");
		String script = run("opss.xml", new String[] {"A_ROLE"});
		assertTrue(script.contains("'A_ROLE'") && !script.contains("old content"), script);
	}

	/**
	 * Writes a CSM jar, with a space in its name, whose one entry lists the roles and role entries,
	 * and runs main on it.
	 * @return the script written, or null when none is.
	 */
	private String run(String entryName, String[] roles, String... roleEntries) throws IOException {
		// The XML is shaped like java.beans XMLEncoder output: a Policy whose roles list holds
		// strings and whose roleEntries list holds RoleEntry objects with a name.
		StringBuilder xml = new StringBuilder("<java><object class='Policy'><void property='roles'>");
		for(String role : roles) {
			xml.append("<void method='add'><string>").append(role).append("</string></void>");
		}
		xml.append("</void><void property='roleEntries'>");
		for(String role : roleEntries) {
			xml.append("<void method='add'><object class='RoleEntry'><void property='name'><string>").append(role)
					.append("</string></void></object></void>");
		}
		xml.append("</void></object></java>");
		// The space in the file name makes main handle a jar path that contains a space.
		Path jar = dir.resolve("my csm.jar");
		try(ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
			zip.putNextEntry(new ZipEntry(entryName));
			zip.write(xml.toString().getBytes(StandardCharsets.UTF_8));
		}
		Path out = dir.resolve("out.py");
		CSmRoleExtractor.main(new String[] {jar.toString(), out.toString()});
		// A null result stands for "main wrote nothing", which writesNoFileWithoutCustomRoles
		// asserts.
		return Files.exists(out) ? Files.readString(out) : null;
	}
}
