/*
 * Checks that ZipFiles.extract writes entries under the target folder. For entries whose paths
 * climb out of the target, it throws IOException and writes nothing outside. zip builds a
 * temporary archive from entry names, with one byte of content for each file entry and none for
 * names ending in a slash.
 */
package it.selretor.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ZipFilesTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	public void extractsInsideTheTargetAndRefusesEntriesThatLandOutsideIt() throws Exception {
		final File target = mFolder.newFolder("content");
		ZipFiles.extract(zip("a/", "a/page.html"), target);
		assertTrue(new File(target, "a/page.html").isFile());
		// a file in a folder that has no entry of its own
		ZipFiles.extract(zip("b/c/tile.png"), target);
		assertTrue(new File(target, "b/c/tile.png").isFile());

		// the sibling "content2" shares the target's name as a prefix
		for (String name : new String[] { "../evil.txt", "a/../../evil.txt", "../content2/evil.txt" }) {
			try {
				ZipFiles.extract(zip(name), target);
				fail(name);
			}
			catch (IOException e) {
				// After each refusal, neither escaped path may exist, so the test also catches a
				// file written before the exception.
				assertFalse(name, new File(mFolder.getRoot(), "evil.txt").exists());
				assertFalse(name, new File(mFolder.getRoot(), "content2/evil.txt").exists());
			}
		}
	}

	private File zip(final String... names) throws IOException {
		final File file = mFolder.newFile();
		final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (String name : names) {
			out.putNextEntry(new ZipEntry(name));
			if (!name.endsWith("/")) {
				out.write("x".getBytes("UTF-8"));
			}
		}
		// close writes the archive's closing records, which must happen before the file is handed
		// to extract.
		out.close();
		return file;
	}
}
