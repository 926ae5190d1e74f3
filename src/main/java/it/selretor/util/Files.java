package it.selretor.util;

import android.content.res.AssetManager;
import android.os.Environment;

import it.jalnozo.etc.viewer.App;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * The Class Files.
 */
public class Files {

    // Files data
	/** The m assets. */
	private static AssetManager mAssets = null;
	
    /** The m local root dir. */
    private static File mLocalRootDir = null;
    
    /** The m app. */
    private static App mApp = null;

    // ---------------------------------------------------------------
    // Initialization
    // ---------------------------------------------------------------

    /**
     * Initializes the assets manager and the local root dir.
     *
     * @param app The application instance
     */
    public static void init(App app) {
    	// Save reference to the application instance
    	mApp = app;
    	
    	// Save reference to assets
    	mAssets = app.getResources().getAssets();
    	
    	// Check that external storage is available
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    		// init must run before any other method here, since mAssets and mLocalRootDir start
    		// null. getExternalFilesDir may return null; getLocalDir then throws, the catch logs
    		// it, and lookups report no local storage.
    		mLocalRootDir = mApp.getExternalFilesDir(null);
        	try {
    			// "/" resolves to the root dir itself; createNew makes it if missing.
    			File localDir = getLocalDir("/", true);
    			// Create .nomedia file
    			File f = new File(localDir, ".nomedia");
    			// An empty .nomedia makes the media scanner skip this tree; an existing one is
    			// left as it is.
    			if (!f.exists()) {
    				writeText("", f);
    			}
    			Log.ii("Files: Local storage available");
        	} catch (IOException e) {
        		Log.ee("Files: Error while creating local dir; error = " + e.getMessage());
        	}
    	} else {
    		mLocalRootDir = null;
    		Log.ee("Files: Local storage NOT available");
    	}
    }
    
    // ---------------------------------------------------------------
	// Get and check embedded files and dirs
	// ---------------------------------------------------------------

    /**
     * Check if the embedded dir exists.
     *
     * @param name The name of the dir
     * @return true if the dir exists
     */
    public static boolean embeddedDirExists(String name) {
    	try {
			// list returns an empty array for a file, an empty dir or a missing path, so all three
			// give false.
			return (mAssets.list(name).length > 0);
		} catch (IOException e) {
			return false;
		}    	
    }

    /**
     * Check if the local dir exists.
     *
     * @param name The name of the dir
     * @return true if the dir exists
     */
    public static boolean localDirExists(String name) {
    	// This delegates to the file check, so it is also true when the name is a regular file.
    	return localFileExists(name);
    }
    
    /**
     * Check if the embedded file exists.
     *
     * @param name The name of the file
     * @return true if the file exists
     */
    public static boolean embeddedFileExists(String name) {
    	InputStream is = null;
    	// A name counts as existing only if it opens as a stream; the stream is closed at once.
    	try {
    		is = mAssets.open(name);
    		return true;
    	} catch (IOException e) {
    		return false;
    	} finally {
    		if (is != null) {
    			try {
					is.close();
    			} catch (IOException e) {
    				// Ignored
				}
    		}
    	}
    }

    /**
     * Check if the local file exists.
     *
     * @param name The name of the file
     * @return true if the file exists
     */
    public static boolean localFileExists(String name) {
    	// Without local storage every lookup answers false instead of throwing.
    	if (!localDirExists()) {
    		return false;
    	}
		return new File(mLocalRootDir, name).exists();
    }

    /**
     * Check if the local file exists.
     *
     * @param dirName The name of the local dir
     * @param name The name of the file
     * @return true if the file exists
     */
    public static boolean localFileExists(String dirName, String name) {
    	if (!localDirExists()) {
    		return false;
    	}
    	File f = new File(mLocalRootDir, dirName);
    	return new File(f, name).exists();
    }
    

    // ---------------------------------------------------------------
	// Get local dir and files
	// ---------------------------------------------------------------

    /**
     * Checks if the local dir exists.
     *
     * @return true, if the local dir exists
     */
    public static boolean localDirExists() {
        // Only tells whether init found a root; the dir is not checked on disk.
        return mLocalRootDir != null;
    }

    /**
     * Gets the local app dir.
     *
     * @return the local dir
     * @throws IOException if an I/O error occurs.
     */
    public static File getLocalDir() throws IOException {
        if (mLocalRootDir == null) {
            throw new IOException("Null local app dir");
        }
        return mLocalRootDir;        
    }

    /**
     * Gets the a local dir.
     *
     * @param dirName The local dir name
     * @return the local dir
     * @throws IOException if an I/O error occurs.
     */
    public static File getLocalDir(String dirName) throws IOException {
        return getLocalDir(dirName, false);
    }

    /**
     * Gets the a local dir.
     *
     * @param dirName The local dir name
     * @param createNew true if this should create a new one if needed
     * @return the local dir
     * @throws IOException if an I/O error occurs.
     */
    public static File getLocalDir(String dirName, boolean createNew) throws IOException {
        if (mLocalRootDir == null) {
            throw new IOException("Null local app dir");
        }
        File dir = new File(mLocalRootDir, dirName);
        // Only existence is checked: a plain file with that name is returned as is, and without
        // createNew a missing dir is returned uncreated.
        if (!dir.exists() && createNew && !dir.mkdirs()) {
            throw new IOException("Can not create local dir '" + dirName + "'");
        }
        return dir;        
    }

    /**
     * Gets a local file.
     * @param fileName The file name
     * @return The local file
     * @throws IOException if an I/O error occurs.
     */
    public static File getLocalFile(String fileName) throws IOException {
    	if (mLocalRootDir == null) {
            throw new IOException("Null local app dir");
        }
    	// The file is only resolved, never created.
    	return new File(mLocalRootDir, fileName);
    }

    /**
     * Gets a local file.
     * @param dirName The dir name
     * @param fileName The file name
     * @return The local file
     * @throws IOException if an I/O error occurs.
     */
    public static File getLocalFile(String dirName, String fileName) throws IOException {
    	return getLocalFile(dirName, fileName, false);
    }

    /**
     * Gets a local file.
     * @param dirName The dir name
     * @param fileName The file name
     * @param createDir true if the dir should be created if not existing
     * @return The local file
     * @throws IOException if an I/O error occurs.
     */
    public static File getLocalFile(String dirName, String fileName, boolean createDir) throws IOException {
    	if (mLocalRootDir == null) {
            throw new IOException("Null local app dir");
        }
    	// createDir makes the dir only, never the file.
    	File dir = getLocalDir(dirName, createDir);
    	return new File(dir, fileName);
    }

    /**
     * List filenames.
     *
     * @param dir The dir
     * @param extension the extension
     * @return The filenames
     */
    public static String[] listFilenames(File dir, final String extension) {
        // endsWith is case-sensitive, so ".txt" does not match "A.TXT"; an empty extension matches
        // every name. File.list returns null when dir is not a readable directory.
        return dir.list(new FilenameFilter() {
            /* (non-Javadoc)
             * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
             */
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(extension);
            }
        });
    }

    /**
     * List filenames.
     *
     * @param dir The dir
     * @param extensions the extensions
     * @return The filenames
     */
    public static String[] listFilenames(File dir, final String[] extensions) {
        return dir.list(new FilenameFilter() {
            /* (non-Javadoc)
             * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
             */
            @Override
            public boolean accept(File dir, String name) {
                // A name passes if it ends with any listed extension; an empty array lets nothing
                // through.
                for (String extension : extensions) {
                    if (name.endsWith(extension)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * List dirnames.
     *
     * @param dir the dir
     * @return The dir names
     */
    public static String[] listDirnames(File dir) {
        return dir.list(new FilenameFilter() {
            /* (non-Javadoc)
             * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
             */
            @Override
            public boolean accept(File dir, String name) {
                // The entry is resolved against dir, so this tests the child, not the name alone.
                return (new File(dir, name)).isDirectory();
            }
        });
    }

    // ---------------------------------------------------------------
    // Move, remove, copy files
    // ---------------------------------------------------------------

    /**
     * Moves a local file.
     *
     * @param from The original file
     * @param to The destination file
     * @throws IOException if an I/O error occurs.
     */
    public static void moveFile(File from, File to) throws IOException {
    	// Ensure this is a file
        if (!from.isFile()) {
            throw new IOException("Can not move '" + from.getAbsolutePath() + "'; not a file");    				
        }
    	// Move file
        if (!from.renameTo(to)) {
            // renameTo signals failure only by returning false; this turns that into an
            // IOException.
            throw new IOException("Can not move file '" + from.getAbsolutePath() + "' to '" + to.getAbsolutePath() + "'");    				
        }
    }
    
    /**
     * Moves a local tree.
     *
     * @param from The original dir
     * @param to The destination dir
     * @throws IOException if an I/O error occurs.
     */
    public static void moveTree(File from, File to) throws IOException {
    	// Ensure this is a dir
        if (!from.isDirectory()) {
            throw new IOException("Can not move '" + from.getAbsolutePath() + "'; not a directory");
        }
    	// Move dir
        if (!from.renameTo(to)) {
    		throw new IOException("Can not move file '" + from.getAbsolutePath() + "' to '" + to.getAbsolutePath() + "'");    				
    	}
    }
    
    /**
     * Removes one file.
     *
     * @param file The file to remove
     * @throws IOException if an I/O error occurs.
     */
    public static void removeFile(File file) throws IOException {
    	// Ensure this is a file
        if (!file.isFile()) {
            throw new IOException("Can not remove '" + file.getAbsolutePath() + "'; not a file");    				
        }
        // Remove file
    	if (!file.delete()) {
    		throw new IOException("Can not remove file '" + file.getAbsolutePath() + "'");    				
    	}
    }
    
    /**
     * Removes one tree (files and dirs).
     *
     * @param dir The dir to remove
     * @throws IOException if an I/O error occurs.
     */
    public static void removeTree(File dir) throws IOException {
    	// Ensure this is a dir
        if (!dir.isDirectory()) {
            throw new IOException("Can not remove '" + dir.getAbsolutePath() + "'; not a directory");
        }
        // Remove everything in the dir
        File [] files = dir.listFiles();
        // Depth first: a dir's contents go before the dir. The first failure throws, and whatever
        // was already removed stays gone.
        for (File file : files) {
            if (file.isFile()) {
            	removeFile(file);
            } else if (file.isDirectory()) {
            	removeTree(file);
            } else {
                // An entry that is neither a file nor a dir stops the whole removal.
                throw new IOException("Can not remove '" + file.getAbsolutePath() + "'; not a file or directory");
            }
        }
        // Remove dir
        if (!dir.delete()) {
        	throw new IOException("Can not delete dir '" + dir.getAbsolutePath() + "'");
        }
    }
    
    /**
     * Copy file.
     *
     * @param from The input file
     * @param to The output file
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static void copyFile(File from, File to) throws IOException {
    	InputStream in = new FileInputStream(from);
    	copyFile(in, to);
    }

    /**
     * Copies an embedded file to a local file
     *
     * @param from The original embedded file
     * @param to The destination local file
     * @throws IOException if an I/O error occurs.
     */
    public static void copyEmbeddedFile(String from, File to) throws IOException {
    	InputStream in = mAssets.open(from);
    	// Copy to local file
    	copyFile(in, to);
    }

    /**
     * Copies a stream to a local file, which is overwritten. The stream is closed also when the
     * file can't be opened.
     *
     * @param in The input stream
     * @param to The output file
     * @throws IOException if an I/O error occurs.
     */
    private static void copyFile(InputStream in, File to) throws IOException {
    	OutputStream out;
    	try {
    		out = new FileOutputStream(to);
    	} catch (IOException e) {
    		in.close();
    		throw e;
    	}
    	// The stream copy closes both streams.
    	copyFile(in, out);
    }
    
    /**
     * Copies an input stream to an output stream.
     *
     * @param in The input stream
     * @param out The output stream
     * @throws IOException if an I/O error occurs.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
    	// Both streams are closed on return or failure, so callers must not reuse them. The copy
    	// goes in 2048-byte chunks.
    	try {
    		byte[] buf = new byte[2048];
    		int len;
    		while ((len = in.read(buf)) != -1) {
    			out.write(buf, 0, len);
    		}
            out.flush();
        } finally {
        	in.close();
        	out.close();
        }
    }
    
    /**
     * Recursively copies a local file tree to another local file tree.
     *
     * @param from The original local dir
     * @param to The destination local dir
     * @throws IOException if an I/O error occurs.
     */
    public static void copyTree(File from, File to) throws IOException {
    	// Ensure this is a dir
        if (!from.isDirectory()) {
            throw new IOException("Can not copy from '" + from.getAbsolutePath() + "'; not a directory");
        }
        
        // Create to dir if needed
        if (!to.exists()) {
			// An existing target dir is merged into: same-named files are overwritten and other
			// files are kept.
			to.mkdirs();
		}
        
        // Copy files and folders
        File [] files = from.listFiles();
        for (File fromFile : files) {
        	File toFile = new File(to, fromFile.getName());
            if (fromFile.isFile()) {
            	copyFile(fromFile, toFile);
            } else if (fromFile.isDirectory()) {
            	copyTree(fromFile, toFile);
            } else {
                throw new IOException("Can not copy '" + fromFile.getAbsolutePath() + "'; not a file or directory");
            }
        }
    }
    
    /**
     * Recursively copies an embedded file tree to a local file tree.
     *
     * @param from The original embedded dir
     * @param to The destination local dir
     * @throws IOException if an I/O error occurs.
     */
    public static void copyEmbeddedTree(String from, File to) throws IOException {
    	// Get the list of files
    	String [] files = mAssets.list(from);
    	// Directory -> recurse
    	if (files.length > 0) {
    		// A non-empty listing means a dir. An empty listing falls to the file branch, so an
    		// empty embedded dir or a missing path fails there with IOException.
    		if (!to.exists()) {
				to.mkdirs();
			}
    		for (String fromFile : files) {
    			File toFile = new File(to, fromFile);
    			// Asset paths use '/' separators, so the child path is built by joining with "/".
    			copyEmbeddedTree(from + "/" + fromFile, toFile);
    		}
    	} else {
    		// File -> copy to local dir
    		copyEmbeddedFile(from, to);
    	}
    }
    
    // ---------------------------------------------------------------
	// Reading from and writing to stream and files
	// ---------------------------------------------------------------

    /**
     * Gets the buffered reader.
     *
     * @param file The file to read
     * @return The buffered reader
     * @throws IOException if an I/O error occurs.
     */
    public static BufferedReader getBufferedReader(File file) 
    throws IOException {
    	// Decodes as UTF-8; the caller owns the reader and must close it.
    	return new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF8"));
    }
    
    /**
     * Gets the buffered writer.
     *
     * @param file The file to write
     * @return the buffered writer
     * @throws IOException if an I/O error occurs.
     */
    public static BufferedWriter getBufferedWriter(File file) 
    throws IOException {
    	return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8"));
    }
    
	/**
	 * Reads text from a file.
	 * @param file the file to read
	 * @return the text content of the file
	 * @throws IOException if an I/O error occurs.
	 */
	public static String readText(File file) 
    throws IOException {
    	// The reader is closed by readText.
    	return readText(getBufferedReader(file));
    }

    /**
     * Reads text from an input stream.
     * @param is The input stream
     * @return The text content of the stream
     * @throws IOException the IO exception
	 */
	public static String readText(InputStream is) 
    throws IOException {
    	return readText(new BufferedReader(new InputStreamReader(is, "UTF8")));
    }
    
    /**
     * Reads bytes from a file.
     * @param file the file to read
     * @return the bytes content of the file
     * @throws IOException if an I/O error occurs.
     */
    public static byte[] readBytes(File file) throws IOException {
    	// Closes the stream and holds the whole content in memory.
    	return readBytes(new FileInputStream(file));
    }

    /**
     * Reads bytes from an input stream.
     * @param is The input stream
     * @return The bytes content of the stream
     * @throws IOException the IO exception
     */
    public static byte[] readBytes(InputStream is) 
    throws IOException {
    	try {
    		ByteArrayOutputStream out = new ByteArrayOutputStream();
    		byte[] buf = new byte[2048];
    		int len;
    		while ((len = is.read(buf)) != -1) {
    			out.write(buf, 0, len);
    		}
            out.flush();
            return out.toByteArray();
    	} finally {
    		is.close();
    	}
    }
    	
    /**
     * Reads a file to a string.
     * @param in the BufferedReader to read; it will be closed after reading
     * @return the text content of the file
     * @throws IOException if an I/O error occurs.
     */
    public static String readText(BufferedReader in) 
    throws IOException {
        try {
    		String s;
    		StringBuilder builder = new StringBuilder();
    		// readLine strips \n, \r\n or \r and each line gets \n back, so "a\r\nb" reads as
    		// "a\nb\n" and an empty file as "".
    		while ((s = in.readLine()) != null) {
    			builder.append(s);
    			builder.append("\n");
    		}
    		return builder.toString();
    	} finally {
    		in.close();
    	}
    }
    
	/**
	 * Writes text to a file.
	 * @param s the text to write
	 * @param file the file
	 * @throws IOException if an I/O error occurs.
	 */
	public static void writeText(String s, File file) 
    throws IOException {
		// Creates or truncates the file; an empty s gives a zero-length file, as init uses for
		// .nomedia.
		BufferedWriter out = getBufferedWriter(file);
		try {
			out.write(s);
		} finally {
			out.close();
		}
	}
	
}
