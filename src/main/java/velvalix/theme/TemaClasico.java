package velvalix.theme;

import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.themes.ITheme;
import org.eclipse.ui.themes.IThemeManager;


public class TemaClasico {


	/**
	 * Constructor de la clase, Cambia a tema clasico de eclipse en caso de que
	 * esta encontrado
	 */
	public TemaClasico() {

		IThemeManager themeManager = PlatformUI.getWorkbench().getThemeManager();
		ITheme classicTheme = themeManager.getTheme("org.eclipse.platform.ui.theme.classic");
		// If the classic theme is not installed, the current theme is left unchanged.
		if (classicTheme != null) { themeManager.setCurrentTheme(classicTheme.getId());}
		
	}
	
		
}
