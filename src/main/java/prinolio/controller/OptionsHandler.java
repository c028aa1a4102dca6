/*
 * Saves and loads one Options object in the file named by CBFUtils.OPTIONS_FILE using Java object
 * serialization. getOptions logs any read or class-lookup failure and returns null. setOptions
 * overwrites the file and reports any failure as a CBFException with FILE_IO_ERROR.
 */
package prinolio.controller;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import prinolio.CBFException;
import prinolio.CBFUtils;
import prinolio.model.Options;

public class OptionsHandler {
    
    /**
     * Returns null if the file is missing or unreadable, or if it holds a class that cannot be
     * found, so callers must be ready for null.
     */
    public Options getOptions(){
        Options options = null;
        FileInputStream file = null;
        ObjectInputStream reader = null;
        try {
            file = new FileInputStream(CBFUtils.OPTIONS_FILE);
            reader = new ObjectInputStream(file);
            options = (Options) reader.readObject();
        } catch (IOException ex) {
            CBFUtils.log.severe(ex.getMessage());
        } catch (ClassNotFoundException ex) {
            CBFUtils.log.severe(ex.getMessage());
        } finally {
            // Closing the ObjectInputStream also closes the FileInputStream it wraps, so the file
            // is closed directly only when the wrapper was never built, for example when the
            // stream header could not be read.
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException ex) {}
            } else if(file != null){
                try {
                    file.close();
                } catch (IOException ex) {}
            }
        }
        return options;
    }

    public void setOptions(Options options) throws CBFException {
        ObjectOutputStream writer = null;
        try {
            // FileOutputStream truncates an existing options file, so the previous settings are
            // gone once this line succeeds.
            writer = new ObjectOutputStream(new FileOutputStream(CBFUtils.OPTIONS_FILE));
            writer.writeObject(options);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            throw new CBFException("Options cannot be saved.", CBFException.ECODE.FILE_IO_ERROR);
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new CBFException("Options cannot be saved.", CBFException.ECODE.FILE_IO_ERROR);
        } finally {
            if(writer != null){
                try {
                    writer.close();
                } catch (IOException ex) {
                    // Closing flushes buffered object data, so a failure here is also reported as
                    // a failed save.
                    throw new CBFException("Options cannot be saved.", CBFException.ECODE.FILE_IO_ERROR);
                }
            }
        }
    }
}
