/*
 * An immutable holder for one remote file path, set once at construction.
 */
package cn.renlario.aonicardv.bean;

/**
 * A file on the camera, by its path there.
 */
public class FileBean {
    private final String path;

    public FileBean(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
