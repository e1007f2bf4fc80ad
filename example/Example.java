import java.util.Arrays;

import org.dallemex.gepo.Gepo;

/**
 * shows the use of gepo; after the build run it with
 * 'java -cp target/classes example/Example.java example/conf'
 */
public class Example{
	public static void main( String[] args){
		// Without an argument, -Dorg.dallemex.gepo.files or the current directory is read.
		Gepo gepo = args.length > 0 ? new Gepo( args[0]) : new Gepo();
		System.out.println( "loaded: " + Arrays.toString( gepo.getLoadedFiles()));
		System.out.println( "skipped: " + Arrays.toString( gepo.getSkippedFiles()));
		System.out.println( "app.name = " + gepo.get( "app.name"));
		System.out.println( "keys for db: " + gepo.getKeysForPrefix( "db"));
		System.out.println( "db.url = " + gepo.getWithPrefix( "db", "url"));
		System.out.println( "db.password = " + gepo.getWithPrefix( "db", "password", "(none)"));
	}
}
