/*
 * Keeps a tree of named directories, each holding its own named Tag entries in sorted maps and a
 * link to its parent. Paths come as String arrays or as "/"-separated strings relative to this
 * directory, and are resolved one segment per level by recursing into the child with the remaining
 * segments copied into a shorter array. The creaDir and creaTag methods build any missing
 * directories on the way, while the lookups and removals return null or do nothing when a segment
 * is absent. The isAviso method ORs the warning flag of every Tag in the subtree.
 */
package velvalix.editors.tags;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class DirectorioTag {
	
	/**
	 * Only stored and returned through its accessors; no other method here reads it.
	 */
	private boolean sincronizado;

	/**
	 * Child directories keyed by their single path segment.
	 */
	protected TreeMap<String, DirectorioTag> directorios = new TreeMap<String, DirectorioTag>();
	
	/**
	 * Tags that live directly in this directory, keyed by the last segment of their path.
	 */
	protected TreeMap<String, Tag>tags = new TreeMap<String, Tag>();

	/**
	 * A null parent marks the root, which is where getAbsolutePath stops.
	 */
	public DirectorioTag(DirectorioTag directorioTag, String name) {
		super();
		parent = directorioTag;
		this.name =name;
	}
	
	public boolean isSincronizado() {
		return sincronizado;
	}

	public void setSincronizado(boolean sincronizado) {
		this.sincronizado = sincronizado;
	}

	/**
	 * Obtiene un directorio desde este directorio atravez de la ruta pasada por el parametro String[] path
	 * 
	 * @param path ruta del directorio a obtener
	 * 
	 * @return DirectorioTag o null si existe una exepción.
	 */
	public DirectorioTag getDirectorio(String[] path) {
		try {

			// An empty array yields null without printing anything.
			if (path.length <= 0)
				return null;
			DirectorioTag d = directorios.get(path[0]);
			// A missing segment is thrown so the catch below prints where the lookup failed before
			// returning null.
			if (d == null)
				throw new Exception("El directorio " + path[0] + " no se encuentra en " + getAbsolutePath());

			// For ["a","b"] this looks up "a" here and then calls a.getDirectorio(["b"]).
			if (path.length == 1)
				return d;
			else
				return d.getDirectorio(Arrays.copyOfRange(path, 1, path.length));

		} catch (Exception e) {
			// The first stack frame is where the exception was created, so the message names this
			// method's location.
			String mensaje = " - " + e.getStackTrace()[0].getClassName() + " - ("
					+ e.getStackTrace()[0].getFileName() + ":"
					+ e.getStackTrace()[0].getLineNumber() + ") - "
					+ e.getMessage();
			System.err.print(mensaje);
			return null;

		}
	}
	
	DirectorioTag parent = null;
	
	/**
	 * Builds the path by prefixing each ancestor: the root gives "", a child "a" of the root gives
	 * "/a", and its child "b" gives "/a/b".
	 */
	public String getAbsolutePath() {
		String absolutePath = "";
		if(getParent() == null)
			return "";
		absolutePath += getParent().getAbsolutePath()+"/"+getName();
		return absolutePath;
	}
	
	String name = null;
	public String getName() {
		return name;
	}

	/**
	 * Reuses existing directories, so repeated calls with the same path return the same instance;
	 * an empty array returns null.
	 */
	public  DirectorioTag creaDir(String[] path) {
		try {

			if (path.length <= 0)
				return null;
			DirectorioTag d = directorios.get(path[0]);
			if (d == null) {
				d = new DirectorioTag(this, path[0]);
				directorios.put(d.getName(), d);
			}if (path.length == 1)
				return d;
			else
				return d.creaDir(Arrays.copyOfRange(path, 1, path.length));

		} catch (Exception e) {
			e.printStackTrace();
			return null;

		}
	}
      
	/**
	 * The last segment is looked up among tags and earlier ones among directories, so ["a","t"]
	 * finds tag "t" inside directory "a"; nothing is created.
	 */
	public Tag getTag(String[] path) {
		try {

			if (path.length <= 0)
				return null;
			// Because tags and directories are separate maps, one directory may hold a tag and a
			// subdirectory with the same name.
			if(path.length==1)
				return tags.get(path[0]);
			DirectorioTag d = directorios.get(path[0]);
			if (d == null)
				return null;
			return d.getTag(Arrays.copyOfRange(path, 1, path.length));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Creates every missing directory and then the tag, or returns the tag already there; an empty
	 * array fails on path[0] and ends in the catch, returning null.
	 */
	public Tag creaTag(String[] path) {
		try {
			if(path.length==1)
			{
				Tag t = tags.get(path[0]);
				if(t==null)
				{
					Tag tNew = new Tag(this,path[0]);
					tags.put(path[0],tNew);
					return tNew;
				}
				else
					return t;
			}
			DirectorioTag d = directorios.get(path[0]);
			if (d == null) {
				d = new DirectorioTag(this, path[0]);
				directorios.put(d.getName(), d);
			}
			
			return d.creaTag(Arrays.copyOfRange(path, 1, path.length));
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;

		}
	}
	
	
	/**
	 * Uses |= instead of an early return, so every directory and tag in the subtree is visited
	 * even after a true is found.
	 */
	public boolean isAviso() {
		boolean resultado= false;
		
		for(Map.Entry<String, DirectorioTag> e: directorios.entrySet())
			resultado |= e.getValue().isAviso();
		
		for(Map.Entry<String,Tag> e: tags.entrySet())
			resultado |= e.getValue().isAviso();
		
		return resultado;
		
	}
	
	public void revisaAvisos()
	{
		// The result is discarded; the only effect is the traversal.
		isAviso();
		
		return;
	}

	
	public DirectorioTag getParent() {
		return parent;
	}


	/**
	 * The path is relative to this directory, for example "a/t" removes tag "t" from subdirectory
	 * "a".
	 */
	public void eliminaTag(String path) {
		eliminaTag(path.split("/"));
		
	}
	
	/**
	 * Missing directories or tags along the path are silently ignored.
	 */
	private void eliminaTag(String[] path) {
		try {
			
			if(path.length==1)
			{
				Tag t = tags.get(path[0]);
				if(t!=null)
				{
					tags.remove(path[0]);
				}
			}
			else
			{
			
			
				DirectorioTag d = directorios.get(path[0]);
				if (d != null) {
					d.eliminaTag(Arrays.copyOfRange(path, 1, path.length));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}    		
		
	}

	public Tag getTag(String path) {
		return getTag(path.split("/"));
	}
	
	public DirectorioTag getDirectorio(String path) {
		return getDirectorio(path.split("/"));
	}

	/**
	 * Resolves the directory, empties its whole subtree, then drops it from its parent's map.
	 */
	public void eliminaDir(String path) {
		DirectorioTag d = getDirectorio(path);
		if(d == null)
			return;
		d.clear();
		d.getParent().directorios.remove(d.name);
		
	}

	/**
	 * Children are emptied recursively before their references are dropped here.
	 */
	public void clear() {
		for(Map.Entry<String, DirectorioTag> en: directorios.entrySet())
			en.getValue().clear();
		directorios.clear();
		tags.clear();
	}
	
	


}
