package ncgc.util;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
Loads classes either by name or from a URL, caching the results.
*/
public class GenericClassLoader extends ClassLoader {
    /**
     * The cache is static, shared by all loaders, not synchronized, and keyed by the exact name
     * string passed in.
     */
    private static HashMap classMap = new HashMap();

    public GenericClassLoader() {
    }

    public Class getClassFromURL(String path) throws Exception {
	String urlStr = null;
	String pack=null;
	
	// path is either a URL alone or a URL followed by a package name, separated by spaces, commas
	// or semicolons; any further tokens are ignored.
	StringTokenizer tokens = new StringTokenizer(path,  " ,;");
	if (tokens.countTokens()==1) {
	    urlStr = path;

	}else{
	    urlStr = tokens.nextToken();
	    pack=tokens.nextToken();
	}
	// create a URL object
	URL url = new URL(urlStr);
	String filename = url.getFile().toString();
	int k = filename.lastIndexOf("/");
	// Drops the last six characters of the file name, the length of ".class".
	String className = new String(filename.substring(k+1,filename.length()-6));
	if (pack!=null){
	    className=pack+"."+className;
	}

	// create the temporary memory buffer
	InputStream input = url.openStream();
	byte[] buffer = new byte[1024];
	byte[] buf = new byte[2048];
	byte[] newbuf = null;
	int count = 0;

	while (true) {
	    // read into buf a block of bytes
	    int size = input.read(buf);

	    // If the InputStream object has reached its end, then EOF == -1
	    if (size == -1) { 
		// break out of the while loop so InputStream can be closed
		break;
	    }

	    // create a new buffer to hold the array that was just read.
	    // newcount represents the total number of bytes read so far.
	    int newcount = count + size;
	    if (newcount > buffer.length) {
		// The buffer at least doubles each time it grows, so reading takes amortized linear time.
		int max = Math.max(buffer.length << 1, newcount);
		newbuf = new byte[max];
		if (count > 0) {
		    System.arraycopy(buffer, 0, newbuf, 0, count);
		} 
		buffer = newbuf;
		
	    }
	    
	    System.arraycopy(buf, 0, buffer, count, size);
	    
	    // reset count to be the current total number of bytes read
	    count=newcount;
	}
	
	// close the input stream
	input.close();
	
	// now convert the buffer into a Class
	Class c = defineClass(className, buffer, 0, count);
	resolveClass(c);
	return c;
    }
    
    public static Class getClass(String name) throws Exception{
	Class theClass = null;
	Object obj = classMap.get(name);
	if (obj==null){
	    // Names containing ':' are loaded as URLs, each by a fresh loader; all other names go
	    // through Class.forName.
	    if (name.indexOf(":")>=0){
		GenericClassLoader loader = new GenericClassLoader();
		theClass=loader.getClassFromURL(name);
		
	    }else{
		theClass=Class.forName(name);
	    }
	    classMap.put(name, theClass);
	}
	else{
	    theClass=(Class)obj;
	}
	
	return theClass;
    }
}
