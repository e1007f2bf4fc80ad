/*
 * Tests Gepo by writing small properties files into a JUnit temporary folder and building a Gepo
 * over that folder, a file URL, or a comma-separated mix of both. Each test then checks lookups,
 * key listings, the loaded and skipped file lists, or the exception thrown. The rule gives every
 * test a fresh folder, and the one test that changes a system property restores it afterwards.
 */
package org.dallemex.gepo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GepoTest{
	/**
	 * The folder is created before and deleted after each test, so files from one test never reach
	 * another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write( File dir, String name, String content) throws IOException{
		File file = new File( dir, name);
		// Content is written as ISO-8859-1, so each character of these ASCII strings becomes
		// exactly one byte.
		Files.write( file.toPath(), content.getBytes( StandardCharsets.ISO_8859_1));
		return file;
	}

	/**
	 * Always writes a.properties into the root folder, so a test using this helper sees only that
	 * one file.
	 */
	private Gepo gepoWith( String content) throws IOException{
		write( tmp.getRoot(), "a.properties", content);
		return new Gepo( tmp.getRoot().getPath());
	}

	@Test
	public void loadsEveryPropertiesFileOfADirectory() throws IOException{
		File a = write( tmp.getRoot(), "a.properties", "k1=v1");
		// The upper-case name still loads while c.txt does not, so only the extension decides,
		// regardless of case.
		File b = write( tmp.getRoot(), "B.PROPERTIES", "k2=v2");
		write( tmp.getRoot(), "c.txt", "k3=v3");
		Gepo gepo = new Gepo( tmp.getRoot().getPath());
		assertEquals( "v1", gepo.get( "k1"));
		assertEquals( "v2", gepo.get( "k2"));
		assertNull( gepo.get( "k3"));
		// Compared as sets because the test does not rely on the order in which the directory is
		// listed.
		assertEquals( new HashSet<String>( Arrays.asList( a.getPath(), b.getPath())),
				new HashSet<String>( Arrays.asList( gepo.getLoadedFiles())));
	}

	@Test
	public void readsTheSystemPropertyByDefault() throws IOException{
		write( tmp.getRoot(), "a.properties", "k=v");
		// The old value is kept so the finally block can restore or clear it; otherwise later
		// tests in the same JVM would read this temporary path.
		String old = System.getProperty( Gepo.ENV_PATH_IDENTIFIER);
		System.setProperty( Gepo.ENV_PATH_IDENTIFIER, tmp.getRoot().getPath());
		try{
			assertEquals( "v", new Gepo().get( "k"));
		}
		finally{
			if (old == null)
				System.clearProperty( Gepo.ENV_PATH_IDENTIFIER);
			else
				System.setProperty( Gepo.ENV_PATH_IDENTIFIER, old);
		}
	}

	@Test
	public void loadsSourcesInOrderAndLaterValuesWin() throws IOException{
		File first = write( tmp.newFolder( "dir"), "a.properties", "k=first");
		String url = write( tmp.getRoot(), "b.properties", "k=second").toURI().toURL().toString();
		// A directory comes first and a file URL second; both load and the URL's k=second
		// overrides k=first, while the URL is reported as given.
		Gepo gepo = new Gepo( first.getParent() + "," + url);
		assertEquals( "second", gepo.get( "k"));
		assertArrayEquals( new String[]{ first.getPath(), url}, gepo.getLoadedFiles());
	}

	@Test
	public void skipsFileWithTheSkipMarker() throws IOException{
		File kept = write( tmp.getRoot(), "a.properties", "k=v");
		// With the marker set to true the whole file is ignored, including other=x.
		File skipped = write( tmp.getRoot(), "s.properties", Gepo.GEPO_SKIP + "=true\nother=x");
		Gepo gepo = new Gepo( tmp.getRoot().getPath());
		assertNull( gepo.get( "other"));
		assertArrayEquals( new String[]{ kept.getPath()}, gepo.getLoadedFiles());
		assertArrayEquals( new String[]{ skipped.getPath()}, gepo.getSkippedFiles());
	}

	@Test
	public void lookupsUseTheDefaultOnlyWhenTheKeyIsAbsent() throws IOException{
		Gepo gepo = gepoWith( "name=value\ndb.url=jdbc");
		assertEquals( "value", gepo.get( "name"));
		assertEquals( "value", gepo.get( "name", "default"));
		assertEquals( "default", gepo.get( "missing", "default"));
		assertEquals( "jdbc", gepo.getWithPrefix( "db", "url"));
		// The prefix and key are joined with a dot, so db and url find db.url.
		assertNull( gepo.getWithPrefix( "db", "user"));
		assertEquals( "jdbc", gepo.getWithPrefix( "db", "url", "default"));
		assertEquals( "default", gepo.getWithPrefix( "db", "user", "default"));
	}

	@Test
	public void listsKeysSortedAndByPrefix() throws IOException{
		Gepo gepo = gepoWith( "dbx=1\ndb.url=2\nb=3");
		// Keys come back sorted; db.url sorts before dbx because '.' is lower than 'x', and the
		// prefix db matches db.url but not dbx.
		assertEquals( Arrays.asList( "b", "db.url", "dbx"), new ArrayList<Object>( gepo.getKeys()));
		assertEquals( Collections.singleton( "db.url"), gepo.getKeysForPrefix( "db"));
	}

	@Test
	public void toPropertiesReturnsACopy() throws IOException{
		Gepo gepo = gepoWith( "a=1\nb=2");
		Properties copy = gepo.toProperties();
		Properties expected = new Properties();
		expected.setProperty( "a", "1");
		expected.setProperty( "b", "2");
		assertEquals( expected, copy);
		copy.setProperty( "a", "changed");
		assertEquals( "1", gepo.get( "a"));
	}

	@Test
	public void pathThatIsNotADirectoryThrows() throws IOException{
		File plain = write( tmp.getRoot(), "plain.properties", "k=v");
		// A missing path and a regular file both fail with the same message.
		for (String path : new String[]{ new File( tmp.getRoot(), "missing").getPath(), plain.getPath()}){
			IllegalStateException e = assertThrows( IllegalStateException.class, () -> new Gepo( path));
			assertEquals( "path is not a directory: '" + path + "'", e.getMessage());
		}
	}

	@Test
	public void malformedFileThrows() throws IOException{
		File bad = write( tmp.getRoot(), "bad.properties", "k=\\u12");
		IllegalStateException e = assertThrows( IllegalStateException.class, () -> new Gepo( tmp.getRoot().getPath()));
		assertEquals( "error loading property file: " + bad.getPath(), e.getMessage());
	}

	@Test
	public void unreadableUrlIsLoggedAndTheRestLoads() throws IOException{
		File loaded = write( tmp.newFolder( "dir"), "a.properties", "k=v");
		// The URL points to a file that is never created; it is left out of the loaded files while
		// the directory still loads.
		String missing = new File( tmp.getRoot(), "missing.properties").toURI().toURL().toString();
		Gepo gepo = new Gepo( missing + "," + loaded.getParent());
		assertEquals( "v", gepo.get( "k"));
		assertArrayEquals( new String[]{ loaded.getPath()}, gepo.getLoadedFiles());
	}
}
