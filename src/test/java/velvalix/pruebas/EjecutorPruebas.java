package velvalix.pruebas;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;

/**
 * Ejecuta las pruebas dentro del workbench ya abierto, escribe el resumen en el fichero que indica
 * la propiedad velvalix.resultado y cierra el workbench.
 */
public class EjecutorPruebas implements IStartup {

	static final Class<?>[] pruebas = { NavegadorTest.class, ConexionTest.class, TagsTest.class, TagCSVTest.class,
			ConfiguracionTest.class, AdministracionTest.class, ModulosTest.class, HmiTest.class };

	@Override
	public void earlyStartup() {
		Result r = new JUnitCore().run(pruebas);
		for (Failure f : r.getFailures()) {
			System.out.println("FALLO " + f.getTestHeader() + ": " + f.getTrace());
		}
		String resumen = (r.getRunCount() - r.getFailureCount()) + " passed, " + r.getFailureCount() + " failed";
		System.out.println(resumen);
		try {
			Files.writeString(Path.of(System.getProperty("velvalix.resultado")), resumen + "\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> PlatformUI.getWorkbench().close());
		// un cuadro modal que siga abierto no deja cerrar el workbench: se termina igualmente
		try {
			Thread.sleep(60000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		Runtime.getRuntime().halt(0);
	}

}
