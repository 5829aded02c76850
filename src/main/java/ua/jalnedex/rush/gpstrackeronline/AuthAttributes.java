/*
 * Holds a username, password and map type, and stores them with Java serialization in a file in
 * the app's private files directory. save writes this whole object. load reads the file back and
 * returns it as a new instance instead of filling this one. destroy deletes the file. load throws
 * an IOException such as FileNotFoundException when nothing has been saved yet.
 */
package ua.jalnedex.rush.gpstrackeronline;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

public class AuthAttributes implements Serializable {

    /**
     * Resolved once when the class is initialised, so AppContextProvider must already hold a
     * context before AuthAttributes is first touched.
     */
    private static final String propFilePath = AppContextProvider.getContext().getFilesDir() + "/auth.dat";
    private String username;
    private String password;
    private int mapType;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public void save() throws IOException {
        FileOutputStream propFile = new FileOutputStream(propFilePath);
        try {
            ObjectOutputStream out = new ObjectOutputStream(propFile);
            out.writeObject(this);
            out.close();
        } finally {
            propFile.close();
        }
    }

    /**
     * Callers must use the returned object; the fields of the instance this is called on stay
     * unchanged.
     */
    public AuthAttributes load() throws IOException, ClassNotFoundException {
        FileInputStream propFile = new FileInputStream(propFilePath);
        try {
            ObjectInputStream in = new ObjectInputStream(propFile) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Refuses any class descriptor in the stream other than AuthAttributes with
                    // InvalidClassException. String fields are written as string records and the
                    // map type is a primitive, so neither needs a descriptor.
                    if (!AuthAttributes.class.getName().equals(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in " + propFilePath);
                    }
                    return super.resolveClass(desc);
                }
            };
            Object obj = in.readObject();
            in.close();
            return (AuthAttributes) obj;
        } finally {
            propFile.close();
        }
    }

    public void destroy() {
        // The delete result is ignored, so a missing file is not reported.
        new File(propFilePath).delete();
    }
}
