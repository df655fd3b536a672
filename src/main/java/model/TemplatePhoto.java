package model;

import java.io.Serializable;

/** One photo of a hiring template: its id (sent back with the photo) and caption. */
public class TemplatePhoto implements Serializable {
    public String id;
    public String name;
}
