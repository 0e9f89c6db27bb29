package velvalix.utilidades;

import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * <p> Utilidades para proyectos  </p>
 * 
 * 
 *
 */
public class Proyectos {
	
	
	
	/**
	 * Matching ignores case and skips the project named modulos; a null or unknown name returns
	 * null.
	 */
	public static IProject getProyecto(final String nombre) {
		
		IProject[] pS=listaProyectosNoModulos();
		for (IProject p : pS) {
			if (p.getName().equalsIgnoreCase(nombre)) return p;
		}
		return null;
	}
	

	
	/**
	 * Devuelve la lista de projectos del WORKSPACE descartando el proyecto modulos
	 * que es propio de las clases pegadas a libreria
	 * 
	 * @return IProject [] con los projectos detectados
	 * 
	 */
	public static IProject[] listaProyectosNoModulos() {
		try {
			IProject[] pr=Proyectos.listaProyectosWorkSpace();
			if (pr==null) return null;
			
			

			Vector<IProject> vps=new Vector<IProject>();
			for (final IProject prAc : pr) {
				// Comparison ignores case, so Modulos or MODULOS is dropped too.
				if (prAc.getName().equalsIgnoreCase("modulos")) continue;
				vps.add(prAc);
			}
			
			
			IProject[] res= new IProject[vps.size()];
			vps.toArray(res);
			
			return res;
		} catch(Exception e) {e.printStackTrace();return null;}
	}
	
	
	
	/**
	 * Devuelve la lista de projectos Java del WORKSPACE descartando el proyecto modulos
	 * que es propio de las clases pegadas a libreria
	 * 
	 * @return IJavaProject [] con los projectos detectados
	 * 
	 */
	public static IJavaProject[] listaProyectosNoModulosJava() {
		
		
		IProject[] p=listaProyectosNoModulos();
		if (p==null) return null;
		
		Vector<IJavaProject> vpJ=new Vector<IJavaProject>();
		for (int i = 0; i < p.length; i++) {
			try {
				// A project that fails to convert is logged and left out, so the result can be
				// shorter than the project list.
				IJavaProject ij= JavaCore.create(p[i]);
				vpJ.add(ij);
			}catch(Exception e) {e.printStackTrace();}
		}
		
		IJavaProject[] pJ= new IJavaProject[vpJ.size()];
		
		vpJ.toArray(pJ);
		
		return pJ;
		
	}
	
	
	/**
	 * Devuelve la lista de projectos Java del WORKSPACE
	 * 
	 * @return IJavaProject [] con los projectos detectados
	 * 
	 */
	public static IJavaProject[] listaProyectosJava() {
		
		
		IProject[] p=Proyectos.listaProyectosWorkSpace();
		if (p==null) return null;
		
		Vector<IJavaProject> vpJ=new Vector<IJavaProject>();
		for (int i = 0; i < p.length; i++) {
			try {
				IJavaProject ij= JavaCore.create(p[i]);
				vpJ.add(ij);
			}catch(Exception e) {e.printStackTrace();}
		}
		
		IJavaProject[] pJ= new IJavaProject[vpJ.size()];
		
		vpJ.toArray(pJ);
		
		return pJ;
		
	}
	
	/**
	 * Devuelve la lista de projectos de WORKSPACE
	 * 
	 * @return IProject [] con los projectos detectados
	 * 
	 */
	public static IProject[] listaProyectosWorkSpace() {
		
		try {
			// Includes closed projects and those without a Java nature; null comes only from an
			// exception here.
			final IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
			return projects;
			
		} catch(Exception e) {e.printStackTrace();}
		
		return null;
	}
	
}
