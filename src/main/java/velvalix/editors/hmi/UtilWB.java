/*
 * Returns one fixed XML document as a Java string. The document holds nine addCategory commands
 * and twenty-seven addComponent commands, and each component points back to a category by that
 * category's id. The single static method keeps no state and takes no input, so every call yields
 * the same constant text. Nothing here parses, checks or applies the commands: callers get the raw
 * markup and interpret it themselves.
 */
package velvalix.editors.hmi;

/**
 * Holder for a static text constant, with no fields. It declares no constructor, so Java supplies
 * a public no-argument one, but instances serve no purpose because the only member is static.
 */
public class UtilWB {

	/**
	 * Builds its result entirely at compile time from the text block below, so the returned String
	 * is a compile-time constant. Java interns such constants, which makes repeated calls return
	 * the same instance rather than new copies. When the block is processed, the common leading
	 * indentation is removed; here that is the three tabs shared by the content lines and by the
	 * closing delimiter line. The XML therefore starts at column zero, with nested elements
	 * keeping only their extra tabs. Because the closing quotes sit on their own line, the string
	 * also ends with a line break after the closing commands tag.
	 */
	public static String getCommand() {
		return """
			<?xml version="1.0" encoding="UTF-8"?>\r
			<commands>\r
				<addCategory\r
					id="custom_1744629123167"\r
					name="ContenedoresSpgn"\r
					description=""\r
					visible="true"\r
					open="true"/>\r
				<addComponent\r
					id="spgn.pgn.gui.cliente.graficos.cmp.contenedores.PanelCard_1744629193832"\r
					name="PanelCard"\r
					description="Custom component: spgn.pgn.gui.cliente.graficos.cmp.contenedores.PanelCard"\r
					visible="true"\r
					class="spgn.pgn.gui.cliente.graficos.cmp.contenedores.PanelCard"\r
					category="custom_1744629123167"/>\r
				<addComponent\r
					id="spgn.pgn.gui.cliente.graficos.cmp.contenedores.PanelSA_1744629193833"\r
					name="PanelSA"\r
					description="Custom component: spgn.pgn.gui.cliente.graficos.cmp.contenedores.PanelSA"\r
					visible="true"\r
					class="spgn.pgn.gui.cliente.graficos.cmp.contenedores.PanelSA"\r
					category="custom_1744629123167"/>\r
				<addCategory\r
					id="custom_1744629281227"\r
					name="ActuadoresSpgn"\r
					description=""\r
					visible="true"\r
					open="true"/>\r
				<addComponent\r
					id="spgn.pgn.gui.cliente.graficos.cmp.actuadores.Bit_1744629318863"\r
					name="Bit"\r
					description="Custom component: spgn.pgn.gui.cliente.graficos.cmp.actuadores.Bit"\r
					visible="true"\r
					class="spgn.pgn.gui.cliente.graficos.cmp.actuadores.Bit"\r
					category="custom_1744629281227"/>\r
				<addComponent\r
					id="spgn.pgn.gui.cliente.graficos.cmp.actuadores.BitAv_1744629318863"\r
					name="BitAv"\r
					description="Custom component: spgn.pgn.gui.cliente.graficos.cmp.actuadores.BitAv"\r
					visible="true"\r
					class="spgn.pgn.gui.cliente.graficos.cmp.actuadores.BitAv"\r
					category="custom_1744629281227"/>\r
				<addComponent\r
					id="spgn.pgn.gui.cliente.graficos.cmp.actuadores.Boton_1744629318863"\r
					name="Boton"\r
					description="Custom component: spgn.pgn.gui.cliente.graficos.cmp.actuadores.Boton"\r
					visible="true"\r
					class="spgn.pgn.gui.cliente.graficos.cmp.actuadores.Boton"\r
					category="custom_1744629281227"/>\r
				<addComponent\r
					id="spgn.pgn.gui.cliente.graficos.cmp.actuadores.Deslizador_1744629318863"\r
					name="Deslizador"\r
					description="Custom component: spgn.pgn.gui.cliente.graficos.cmp.actuadores.Deslizador"\r
					visible="true"\r
					class="spgn.pgn.gui.cliente.graficos.cmp.actuadores.Deslizador"\r
					category="custom_1744629281227"/>\r
				<addComponent\r
					id="spgn.pgn.gui.cliente.graficos.cmp.actuadores.Numerico_1744629318863"\r
					name="Numerico"\r
					description="Custom component: spgn.pgn.gui.cliente.graficos.cmp.actuadores.Numerico"\r
					visible="true"\r
					class="spgn.pgn.gui.cliente.graficos.cmp.actuadores.Numerico"\r
					category="custom_1744629281227"/>\r
				<addComponent\r
					id="spgn.pgn.gui.cliente.graficos.cmp.actuadores.Texto_1744629318863"\r
					name="Texto"\r
					description="Custom component: spgn.pgn.gui.cliente.graficos.cmp.actuadores.Texto"\r
					visible="true"\r
					class="spgn.pgn.gui.cliente.graficos.cmp.actuadores.Texto"\r
					category="custom_1744629281227"/>\r
				<addComponent\r
					id="spgn.pgn.gui.cliente.graficos.cmp.actuadores.TextoLineas_1744629318863"\r
					name="TextoLineas"\r
					description="Custom component: spgn.pgn.gui.cliente.graficos.cmp.actuadores.TextoLineas"\r
					visible="true"\r
					class="spgn.pgn.gui.cliente.graficos.cmp.actuadores.TextoLineas"\r
					category="custom_1744629281227"/>\r
				<addCategory\r
					id="custom_1744629353187"\r
					name="IndicadoresSpgn"\r
					description=""\r
					visible="true"\r
					open="true"/>\r
				<addComponent\r
					id="spgn.pgn.gui.cliente.graficos.cmp.indicadores.ImagenPorRango_1744629384239"\r
					name="ImagenPorRango"\r
					description="Custom component: spgn.pgn.gui.cliente.graficos.cmp.indicadores.ImagenPorRango"\r
					visible="true"\r
					class="spgn.pgn.gui.cliente.graficos.cmp.indicadores.ImagenPorRango"\r
					category="custom_1744629353187"/>\r
				<addComponent\r
					id="spgn.pgn.gui.cliente.graficos.cmp.indicadores.ImagenPorValor_1744629384239"\r
					name="ImagenPorValor"\r
					description="Custom component: spgn.pgn.gui.cliente.graficos.cmp.indicadores.ImagenPorValor"\r
					visible="true"\r
					class="spgn.pgn.gui.cliente.graficos.cmp.indicadores.ImagenPorValor"\r
					category="custom_1744629353187"/>\r
				<addComponent\r
					id="spgn.pgn.gui.cliente.graficos.cmp.indicadores.TextoInd_1744629384239"\r
					name="TextoInd"\r
					description="Custom component: spgn.pgn.gui.cliente.graficos.cmp.indicadores.TextoInd"\r
					visible="true"\r
					class="spgn.pgn.gui.cliente.graficos.cmp.indicadores.TextoInd"\r
					category="custom_1744629353187"/>\r
				<addComponent\r
					id="spgn.pgn.gui.cliente.graficos.cmp.indicadores.TextoPorRango_1744629384239"\r
					name="TextoPorRango"\r
					description="Custom component: spgn.pgn.gui.cliente.graficos.cmp.indicadores.TextoPorRango"\r
					visible="true"\r
					class="spgn.pgn.gui.cliente.graficos.cmp.indicadores.TextoPorRango"\r
					category="custom_1744629353187"/>\r
				<addCategory\r
					id="AnalogicosSpgn_1744629429800"\r
					name="AnalogicosSpgn"\r
					description="Container with import elements from C:/Users/devuser/eclipse-workspace30/Nueva/dependencias/cmpAnalogicos.jar"\r
					visible="true"\r
					open="true"/>\r
				<addComponent\r
					id="spgn.pgn.gui.cliente.graficos.cmp.indicadores.analogicos.AgujaInd_1744629429800"\r
					name="AgujaInd"\r
					description="Custom component: spgn.pgn.gui.cliente.graficos.cmp.indicadores.analogicos.AgujaInd"\r
					visible="true"\r
					class="spgn.pgn.gui.cliente.graficos.cmp.indicadores.analogicos.AgujaInd"\r
					category="AnalogicosSpgn_1744629429800"/>\r
				<addComponent\r
					id="spgn.pgn.gui.cliente.graficos.cmp.indicadores.analogicos.BarrasInd_1744629429800"\r
					name="BarrasInd"\r
					description="Custom component: spgn.pgn.gui.cliente.graficos.cmp.indicadores.analogicos.BarrasInd"\r
					visible="true"\r
					class="spgn.pgn.gui.cliente.graficos.cmp.indicadores.analogicos.BarrasInd"\r
					category="AnalogicosSpgn_1744629429800"/>\r
				<addCategory\r
					id="custom_1744629767846"\r
					name="GraficosSpgn"\r
					description=""\r
					visible="true"\r
					open="true"/>\r
				<addComponent\r
					id="spgn.pgn.gui.cliente.graficos.cmp.graficos.GraficoSimple_1744629807743"\r
					name="GraficoSimple"\r
					description="Custom component: spgn.pgn.gui.cliente.graficos.cmp.graficos.GraficoSimple"\r
					visible="true"\r
					class="spgn.pgn.gui.cliente.graficos.cmp.graficos.GraficoSimple"\r
					category="custom_1744629767846"/>\r
				<addCategory\r
					id="custom_1744629833562"\r
					name="TablasSpgn"\r
					description=""\r
					visible="true"\r
					open="true"/>\r
				<addComponent\r
					id="spgn.pgn.gui.cliente.graficos.cmp.tablas.TablaAlarmaSimple_1744629863407"\r
					name="TablaAlarmaSimple"\r
					description="Custom component: spgn.pgn.gui.cliente.graficos.cmp.tablas.TablaAlarmaSimple"\r
					visible="true"\r
					class="spgn.pgn.gui.cliente.graficos.cmp.tablas.TablaAlarmaSimple"\r
					category="custom_1744629833562"/>\r
				<addComponent\r
					id="spgn.pgn.gui.cliente.graficos.cmp.tablas.TablaVSql_1744629863407"\r
					name="TablaVSql"\r
					description="Custom component: spgn.pgn.gui.cliente.graficos.cmp.tablas.TablaVSql"\r
					visible="true"\r
					class="spgn.pgn.gui.cliente.graficos.cmp.tablas.TablaVSql"\r
					category="custom_1744629833562"/>\r
				<addCategory\r
					id="custom_1744630652819"\r
					name="TuberiasSpgn"\r
					description=""\r
					visible="true"\r
					open="true"/>\r
				<addComponent\r
					id="spgn.pgn.gui.cliente.graficos.cmp.tuberias.Codo_1744630680896"\r
					name="Codo"\r
					description="Custom component: spgn.pgn.gui.cliente.graficos.cmp.tuberias.Codo"\r
					visible="true"\r
					class="spgn.pgn.gui.cliente.graficos.cmp.tuberias.Codo"\r
					category="custom_1744630652819"/>\r
				<addComponent\r
					id="spgn.pgn.gui.cliente.graficos.cmp.tuberias.Tuberia_1744630680896"\r
					name="Tuberia"\r
					description="Custom component: spgn.pgn.gui.cliente.graficos.cmp.tuberias.Tuberia"\r
					visible="true"\r
					class="spgn.pgn.gui.cliente.graficos.cmp.tuberias.Tuberia"\r
					category="custom_1744630652819"/>\r
				<addCategory\r
					id="custom_1744630690841"\r
					name="PasivosSpgn"\r
					description=""\r
					visible="true"\r
					open="true"/>\r
				<addComponent\r
					id="spgn.pgn.gui.cliente.graficos.cmp.pasivos.Etiqueta_1744630746768"\r
					name="Etiqueta"\r
					description="Custom component: spgn.pgn.gui.cliente.graficos.cmp.pasivos.Etiqueta"\r
					visible="true"\r
					class="spgn.pgn.gui.cliente.graficos.cmp.pasivos.Etiqueta"\r
					category="custom_1744630690841"/>\r
				<addComponent\r
					id="spgn.pgn.gui.cliente.graficos.cmp.pasivos.Imagen_1744630746768"\r
					name="Imagen"\r
					description="Custom component: spgn.pgn.gui.cliente.graficos.cmp.pasivos.Imagen"\r
					visible="true"\r
					class="spgn.pgn.gui.cliente.graficos.cmp.pasivos.Imagen"\r
					category="custom_1744630690841"/>\r
				<addComponent\r
					id="spgn.pgn.gui.cliente.graficos.cmp.pasivos.Imagen2_1744630746768"\r
					name="Imagen2"\r
					description="Custom component: spgn.pgn.gui.cliente.graficos.cmp.pasivos.Imagen2"\r
					visible="true"\r
					class="spgn.pgn.gui.cliente.graficos.cmp.pasivos.Imagen2"\r
					category="custom_1744630690841"/>\r
				<addCategory\r
					id="custom_1744630754398"\r
					name="ComponentesSpgn"\r
					description=""\r
					visible="true"\r
					open="true"/>\r
				<addComponent\r
					id="spgn.pgn.gui.cliente.graficos.cmp.componentes.CronoTimer_1744630796338"\r
					name="CronoTimer"\r
					description="Custom component: spgn.pgn.gui.cliente.graficos.cmp.componentes.CronoTimer"\r
					visible="true"\r
					class="spgn.pgn.gui.cliente.graficos.cmp.componentes.CronoTimer"\r
					category="custom_1744630754398"/>\r
				<addComponent\r
					id="spgn.pgn.gui.cliente.graficos.cmp.componentes.PanelCalendario_1744630796338"\r
					name="PanelCalendario"\r
					description="Custom component: spgn.pgn.gui.cliente.graficos.cmp.componentes.PanelCalendario"\r
					visible="true"\r
					class="spgn.pgn.gui.cliente.graficos.cmp.componentes.PanelCalendario"\r
					category="custom_1744630754398"/>\r
				<addComponent\r
					id="spgn.pgn.gui.cliente.graficos.cmp.componentes.PanelCalendarioHoja_1744630796338"\r
					name="PanelCalendarioHoja"\r
					description="Custom component: spgn.pgn.gui.cliente.graficos.cmp.componentes.PanelCalendarioHoja"\r
					visible="true"\r
					class="spgn.pgn.gui.cliente.graficos.cmp.componentes.PanelCalendarioHoja"\r
					category="custom_1744630754398"/>\r
				<addComponent\r
					id="spgn.pgn.gui.cliente.graficos.cmp.componentes.PanelEmergente_1744630796338"\r
					name="PanelEmergente"\r
					description="Custom component: spgn.pgn.gui.cliente.graficos.cmp.componentes.PanelEmergente"\r
					visible="true"\r
					class="spgn.pgn.gui.cliente.graficos.cmp.componentes.PanelEmergente"\r
					category="custom_1744630754398"/>\r
			</commands>\r
			""";
	}

}
