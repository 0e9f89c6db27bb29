package velvalix.pruebas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import velvalix.editors.alarmas.EditorAlarmas;
import velvalix.editors.bbdd.EditorBBDD;
import velvalix.editors.conexion.EditorConexion;
import velvalix.editors.correo.EditorCorreo;
import velvalix.editors.dispositivos.EditorDispositivos;
import velvalix.editors.hmi.EditorHMI;
import velvalix.editors.modulos.EditorModulos;
import velvalix.editors.tags.EditorTags;
import velvalix.editors.temporizadores.EditorTemporizador;
import velvalix.editors.usuarios.EditorUsuarios;

public class NavegadorTest extends PruebaWorkbench {

	@Test
	public void perspectivaYEditores() {
		assertEquals("velvaLix.perspectiva", ui(() -> pagina().getPerspective().getId()));
		assertEquals(12, (int) ui(() -> navegador().getArbol().getItem(0).getItemCount()));
		Object[][] casos = { { "Conexi\u00f3n", EditorConexion.class }, { "Tags", EditorTags.class },
				{ "Modulos", EditorModulos.class }, { "Dispositivos", EditorDispositivos.class },
				{ "Bases de Datos", EditorBBDD.class }, { "Temporizadores", EditorTemporizador.class },
				{ "Alarmas", EditorAlarmas.class }, { "Correo", EditorCorreo.class }, { "HMI", EditorHMI.class },
				{ "Usuarios", EditorUsuarios.class } };
		for (Object[] c : casos) {
			Object editor = abre((String) c[0]);
			assertTrue(c[0] + " abre " + editor, ((Class<?>) c[1]).isInstance(editor));
		}
	}

}
