package velvalix.theme;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;

/**
 * Arranque del plug-in al abrirse el workbench: aplica el tema clasico en el hilo de la interfaz
 */
public class InicioTema implements IStartup {

	@Override
	public void earlyStartup() {
		PlatformUI.getWorkbench().getDisplay().asyncExec(TemaClasico::new);
	}

}
