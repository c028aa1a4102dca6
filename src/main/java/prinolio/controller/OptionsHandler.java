package prinolio.controller;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import prinolio.CBFUtils;
import prinolio.model.Options;

public class OptionsHandler {
    
    public Options getOptions(){
        Options options = null;
        ObjectInputStream reader = null;
        try {
            reader = new ObjectInputStream(new FileInputStream(CBFUtils.OPTIONS_FILE));
            options = (Options) reader.readObject();
        } catch (IOException ex) {
            CBFUtils.log.severe(ex.getMessage());
        } catch (ClassNotFoundException ex) {
            CBFUtils.log.severe(ex.getMessage());
        } finally {
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException ex) {}
            }
        }
        return options;
    }

    public void setOptions(Options options){
        ObjectOutputStream writer = null;
        try {
            writer = new ObjectOutputStream(new FileOutputStream(CBFUtils.OPTIONS_FILE));
            writer.writeObject(options);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if(writer != null){
                try {
                    writer.close();
                } catch (IOException ex) {}
            }
        }
    }
}
