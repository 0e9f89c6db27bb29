/*
 * Leaf of the DirectorioTag tree, holding its own Properties and a warning flag that
 * DirectorioTag.isAviso gathers across the subtree.
 */
package velvalix.editors.tags;

import java.util.Properties;

public class Tag {
	
	Properties p = new Properties();
	
	DirectorioTag parent = null;
	
	String name = null;
	
	public Tag(DirectorioTag directorioTag, String name) {
		super();
		parent =directorioTag;
		this.name=name;
		
	}

	public DirectorioTag getParent() {
		return parent;
	}

	public String getName() {
		
		return name;
	}
	
	boolean aviso = false;
	
	public void setAviso(boolean aviso) {
		this.aviso = aviso;
	}

	public boolean isAviso() {
		return aviso;
	}

	/**
	 * Returns this tag's own Properties object, so callers edit the tag's values through it.
	 */
	public Properties getProperties() {
		return p;
	}

}
