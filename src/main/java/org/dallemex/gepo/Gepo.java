/*
 * reads every source named in a comma separated path into one flat, key-sorted map when
 * constructed, then answers lookups from that map. each path entry that parses as a URL is read
 * from its stream; any other entry must be a directory, whose files ending in .properties are each
 * loaded. sources are merged in path order, so a key seen again later overwrites the earlier value
 * with a warning. files carrying the skip key add nothing and are recorded as skipped instead of
 * loaded.
 */
package org.dallemex.gepo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * generic properites manager
 * <p>
 * loads all property files with extension '.properties' from a directory
 * into memory. all properties in each file are added with out prefix, i.e.
 * if there are two files 'f1.properties' and 'f2.properties' containing the
 * attributes 'k1' and 'k2' they can be accessed with 'Gepo.get( "k1")'
 * </p>
 * <p>
 * a system property with name "org.dallemex.gepo.files" can be used to set
 * a (comma seperated) list of directories or URLs to load properties from
 * </p>
 * <p>
 * if a property with name "org.dallemex.gepo.skip.file" is found, the
 * property file is skipped
 * </p>
 */
public class Gepo{
	private static Logger log = Logger.getLogger( "gepo");

	public static final String ENV_PATH_IDENTIFIER = "org.dallemex.gepo.files";

	public static final String VERSION_STRING = "1.2";

	public static final String GEPO_SKIP = "org.dallemex.gepo.skip.file";

	public static final String GEPO_CONF = "org.dallemex.gepo.conf.file";

	/**
	 * filled only while the constructor runs, by loadFromStream.
	 */
	private Map props;

	private String filesPath;

	/**
	 * resource ids in load order: the URL string for URLs, the directory path plus separator plus
	 * file name for files.
	 */
	private ArrayList loaded;

	private ArrayList skipped;

	/**
	 * holds the fallback for a lookup; getImpl returns null when no wrapper is passed.
	 */
	private class Default{
		String value;

		Default( String value){
			this.value = value;
		}
	}

	public Gepo(){
		// with the system property unset, the working directory "." is searched.
		this( System.getProperty( ENV_PATH_IDENTIFIER, "."));
	}

	public Gepo( String filesPath){
		props = new TreeMap();
		loaded = new ArrayList();
		skipped = new ArrayList();
		this.filesPath = filesPath;
		// loading happens here, so a bad directory entry makes the constructor throw.
		loadProperties();
	}

	public String getPath(){
		return filesPath;
	}

	public String toString(){
		return "loaded:" + loaded + ",skipped:" + skipped + ",filesPath:" + filesPath + ",properties: "
				+ toProperties().toString();
	}

	/**
	 * returns an array of all loaded file names
	 * 
	 * @return String[]
	 */
	public String[] getLoadedFiles(){
		return (String[]) loaded.toArray( new String[loaded.size()]);
	}

	/**
	 * returns an array of all skipped file names
	 * 
	 * @return String[]
	 */
	public String[] getSkippedFiles(){
		return (String[]) skipped.toArray( new String[skipped.size()]);
	}

	private void loadProperties(){
		// entries are not trimmed, so "a, b" yields " b" with a leading space.
		String[] paths = filesPath.split( ",");
		for (int i = 0; i < paths.length; i++){
			try{
				// e.g. "file:/x/app.properties" parses as a URL, while "conf" has no protocol,
				// throws MalformedURLException and is treated as a directory.
				URL url = new URL( paths[i]);
				loadPropertiesFromUrl( url);
			}
			catch (MalformedURLException e){
				// runs inside the catch block, so its IllegalStateException is not caught by the
				// next clause and leaves the constructor; failures reading a parsed URL are only
				// logged.
				loadPropertyFiles( paths[i]);
			}
			catch (Exception e){
				log.log( Level.SEVERE, "problem loading url: " + paths[i], e);
			}
		}
	}

	private void loadPropertiesFromUrl( URL url) throws IOException{
		InputStream in = url.openStream();
		try{
			loadFromStream( url.toString(), in);
		}
		finally{
			in.close();
		}
	}

	public String get( String name){
		return getImpl( null, name, null);
	}

	public String get( String name, String defaultValue){
		return getImpl( null, name, new Default( defaultValue));
	}

	public String getWithPrefix( String prefix, String name){
		return getImpl( prefix, name, null);
	}

	public String getWithPrefix( String prefix, String name, String defaultvalue){
		return getImpl( prefix, name, new Default( defaultvalue));
	}

	public Collection getKeys(){
		return getKeysForPrefix( null);
	}

	public Collection getKeysForPrefix( String prefix){
		if (prefix == null){
			return props.keySet();
		}
		Set keys = new HashSet();
		// e.g. prefix "db" matches "db.url" but neither "db" nor "dbx.url"; the result is an
		// unordered set.
		String _prefix = prefix + ".";
		for (Iterator it = props.keySet().iterator(); it.hasNext();){
			String propName = (String) it.next();
			if (propName.startsWith( _prefix))
				keys.add( propName);
		}
		return keys;
	}

	public Properties toProperties(){
		Properties props = new Properties();
		for (Iterator it = this.props.keySet().iterator(); it.hasNext();){
			String key = (String) it.next();
			props.put( key, this.props.get( key));
		}
		return props;
	}

	private void loadPropertyFiles( String filePath){
		File path = new File( filePath);
		if (path.exists() && path.isDirectory()){
			log.finest( "searching " + path.getAbsolutePath());
			String[] names = path.list( new FilenameFilter(){
				public boolean accept( File dir, String name){
					// the match ignores case, so "A.PROPERTIES" is loaded too.
					return name.toLowerCase().endsWith( ".properties");
				}
			});
			// File.list gives no guaranteed order, so which of two files in one directory wins a
			// key collision is not fixed.
			for (int i = 0; i < names.length; i++){
				String shortName = names[i];
				String fileName = filePath + File.separator + shortName;
				log.finest( "loading " + fileName);
				FileInputStream in = null;
				try{
					in = new FileInputStream( fileName);
					loadFromStream( fileName, in);
				}
				catch (Exception e){
					// one unreadable file aborts all loading.
					throw new IllegalStateException( "error loading property file: " + fileName, e);
				}
				finally{
					if (in != null){
						try{
							in.close();
						}
						catch (IOException e){
							// can be ignored
						}
					}
				}
			}
		}
		else{
			throw new IllegalStateException( "path is not a directory: '" + filePath + "'");
		}
	}

	private void loadFromStream( String resourceId, InputStream in) throws IOException{
		Properties prop = new Properties();
		prop.load( in);
		// checked before merging, so no key of a skipped file, the skip key included, reaches the
		// map; any value, even empty, triggers the skip.
		if (prop.getProperty( GEPO_SKIP) != null){
			skipped.add( resourceId);
			log.info( "GEPO_SKIP was found, skipping file: " + resourceId);
			return;
		}
		loaded.add( resourceId);
		for (Iterator it = prop.keySet().iterator(); it.hasNext();){
			Object key = it.next();
			if (props.get( key) != null){
				log.warning( "name collision for '" + key + "' in file '" + resourceId
						+ "', value will be overwritten");
			}
			props.put( key, prop.get( key));
		}
	}

	private String getImpl( String prefix, String valueName, Default defaultVal){
		// e.g. prefix "db" and name "url" look up "db.url"; the log lines below show only the
		// name.
		String val = (String) props.get( prefix == null ? valueName : prefix + "." + valueName);
		if (val != null){
			log.fine( "value for name: '" + valueName + "' found");
		}
		else{
			log.fine( "value for name: '" + valueName + "' not found");
		}
		// a found value wins, then the default's value, otherwise null.
		return val != null ? val : defaultVal == null ? null : defaultVal.value;
	}
}
