package model;

import java.io.Serializable;
import java.util.ArrayList;

/** The photos a hiring request asks for (createHiringRequest). */
public class HiringTemplate implements Serializable {
    public ArrayList<TemplatePhoto> photos;
}
