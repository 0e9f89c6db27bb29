/*
 * Returns one fixed XML text that lists palette categories and the components filed under each,
 * for a caller to feed to the WB2 palette. The document has a single commands root holding
 * addCategory and addComponent elements; each addComponent points at its category through a
 * category attribute that must match the id of an addCategory. No input, state or I/O is involved:
 * the method only hands back text built from string literals, so every call gives the same
 * content. Changing the palette means editing that text by hand and keeping its ids and references
 * consistent.
 */
package velvalix.editors.hmi;

/**
 * Holds no fields and declares no constructor, so Java supplies a default public one; the class is
 * used only through its static method and has no state shared between calls or threads.
 */
public class UtilWB2
{
    /**
     * Builds its result from string literals joined with plus, which Java treats as one
     * compile-time constant, so the call does no work at run time and returns the same interned
     * String each time. A constant string stored in a class file is limited to 65535 bytes in
     * modified UTF-8; growing this list far past its current size would stop the class from
     * compiling rather than fail at run time. The result is never null or empty and always starts
     * with the XML declaration, since nothing precedes it in the literal.
     */
    public static String getCommand()
    {
        // Each category is declared before the components that name it, so every category
        // reference points back to an id already seen in the text, for example Bit, Boton and the
        // other actuator entries carry the id written in the addCategory named ActuadoresSpgn.
        // Components in one group share the same numeric suffix and stay distinct only through the
        // class path in front of it, so two entries for the same class in one group would get
        // identical ids. Attribute values sit inside escaped double quotes, so any new value
        // holding an ampersand, a less-than sign or a double quote must be written as an XML
        // entity or the text is no longer well-formed. Lines end in carriage return plus line feed
        // and attributes are tab-indented, which XML parsers ignore between attributes but which
        // keeps the text in one consistent layout.
        return
        // Comandos XML para instalar las categorías y componentes en la paleta de WB2
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
        "<commands>\r\n" +
        "\t<addCategory\r\n" +
        "\t\tid=\"custom_1744629123167\"\r\n" +
        "\t\tname=\"ContenedoresSpgn\"\r\n" +
        "\t\tdescription=\"\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\topen=\"true\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.contenedores.PanelCard_1744629193832\"\r\n" +
        "\t\tname=\"PanelCard\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.contenedores.PanelCard\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.contenedores.PanelCard\"\r\n" +
        "\t\tcategory=\"custom_1744629123167\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.contenedores.PanelSA_1744629193833\"\r\n" +
        "\t\tname=\"PanelSA\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.contenedores.PanelSA\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.contenedores.PanelSA\"\r\n" +
        "\t\tcategory=\"custom_1744629123167\"/>\r\n" +
        "\t<addCategory\r\n" +
        "\t\tid=\"custom_1744629281227\"\r\n" +
        "\t\tname=\"ActuadoresSpgn\"\r\n" +
        "\t\tdescription=\"\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\topen=\"true\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.actuadores.Bit_1744629318863\"\r\n" +
        "\t\tname=\"Bit\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.actuadores.Bit\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.actuadores.Bit\"\r\n" +
        "\t\tcategory=\"custom_1744629281227\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.actuadores.BitAv_1744629318863\"\r\n" +
        "\t\tname=\"BitAv\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.actuadores.BitAv\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.actuadores.BitAv\"\r\n" +
        "\t\tcategory=\"custom_1744629281227\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.actuadores.Boton_1744629318863\"\r\n" +
        "\t\tname=\"Boton\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.actuadores.Boton\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.actuadores.Boton\"\r\n" +
        "\t\tcategory=\"custom_1744629281227\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.actuadores.Deslizador_1744629318863\"\r\n" +
        "\t\tname=\"Deslizador\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.actuadores.Deslizador\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.actuadores.Deslizador\"\r\n" +
        "\t\tcategory=\"custom_1744629281227\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.actuadores.Numerico_1744629318863\"\r\n" +
        "\t\tname=\"Numerico\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.actuadores.Numerico\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.actuadores.Numerico\"\r\n" +
        "\t\tcategory=\"custom_1744629281227\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.actuadores.Texto_1744629318863\"\r\n" +
        "\t\tname=\"Texto\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.actuadores.Texto\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.actuadores.Texto\"\r\n" +
        "\t\tcategory=\"custom_1744629281227\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.actuadores.TextoLineas_1744629318863\"\r\n" +
        "\t\tname=\"TextoLineas\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.actuadores.TextoLineas\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.actuadores.TextoLineas\"\r\n" +
        "\t\tcategory=\"custom_1744629281227\"/>\r\n" +
        "\t<addCategory\r\n" +
        "\t\tid=\"custom_1744629353187\"\r\n" +
        "\t\tname=\"IndicadoresSpgn\"\r\n" +
        "\t\tdescription=\"\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\topen=\"true\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.indicadores.ImagenPorRango_1744629384239\"\r\n" +
        "\t\tname=\"ImagenPorRango\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.indicadores.ImagenPorRango\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.indicadores.ImagenPorRango\"\r\n" +
        "\t\tcategory=\"custom_1744629353187\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.indicadores.ImagenPorValor_1744629384239\"\r\n" +
        "\t\tname=\"ImagenPorValor\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.indicadores.ImagenPorValor\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.indicadores.ImagenPorValor\"\r\n" +
        "\t\tcategory=\"custom_1744629353187\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.indicadores.TextoInd_1744629384239\"\r\n" +
        "\t\tname=\"TextoInd\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.indicadores.TextoInd\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.indicadores.TextoInd\"\r\n" +
        "\t\tcategory=\"custom_1744629353187\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.indicadores.TextoPorRango_1744629384239\"\r\n" +
        "\t\tname=\"TextoPorRango\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.indicadores.TextoPorRango\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.indicadores.TextoPorRango\"\r\n" +
        "\t\tcategory=\"custom_1744629353187\"/>\r\n" +
        "\t<addCategory\r\n" +
        "\t\tid=\"AnalogicosSpgn_1744629429800\"\r\n" +
        "\t\tname=\"AnalogicosSpgn\"\r\n" +
        "\t\tdescription=\"Container with import elements from C:/Users/usuario/eclipse-workspace30/Nueva/dependencias/cmpAnalogicos.jar\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\topen=\"true\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.indicadores.analogicos.AgujaInd_1744629429800\"\r\n" +
        "\t\tname=\"AgujaInd\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.indicadores.analogicos.AgujaInd\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.indicadores.analogicos.AgujaInd\"\r\n" +
        "\t\tcategory=\"AnalogicosSpgn_1744629429800\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.indicadores.analogicos.BarrasInd_1744629429800\"\r\n" +
        "\t\tname=\"BarrasInd\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.indicadores.analogicos.BarrasInd\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.indicadores.analogicos.BarrasInd\"\r\n" +
        "\t\tcategory=\"AnalogicosSpgn_1744629429800\"/>\r\n" +
        "\t<addCategory\r\n" +
        "\t\tid=\"custom_1744629767846\"\r\n" +
        "\t\tname=\"GraficosSpgn\"\r\n" +
        "\t\tdescription=\"\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\topen=\"true\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.graficos.GraficoSimple_1744629807743\"\r\n" +
        "\t\tname=\"GraficoSimple\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.graficos.GraficoSimple\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.graficos.GraficoSimple\"\r\n" +
        "\t\tcategory=\"custom_1744629767846\"/>\r\n" +
        "\t<addCategory\r\n" +
        "\t\tid=\"custom_1744629833562\"\r\n" +
        "\t\tname=\"TablasSpgn\"\r\n" +
        "\t\tdescription=\"\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\topen=\"true\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.tablas.TablaAlarmaSimple_1744629863407\"\r\n" +
        "\t\tname=\"TablaAlarmaSimple\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.tablas.TablaAlarmaSimple\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.tablas.TablaAlarmaSimple\"\r\n" +
        "\t\tcategory=\"custom_1744629833562\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.tablas.TablaVSql_1744629863407\"\r\n" +
        "\t\tname=\"TablaVSql\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.tablas.TablaVSql\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.tablas.TablaVSql\"\r\n" +
        "\t\tcategory=\"custom_1744629833562\"/>\r\n" +
        "\t<addCategory\r\n" +
        "\t\tid=\"custom_1744630652819\"\r\n" +
        "\t\tname=\"TuberiasSpgn\"\r\n" +
        "\t\tdescription=\"\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\topen=\"true\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.tuberias.Codo_1744630680896\"\r\n" +
        "\t\tname=\"Codo\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.tuberias.Codo\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.tuberias.Codo\"\r\n" +
        "\t\tcategory=\"custom_1744630652819\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.tuberias.Tuberia_1744630680896\"\r\n" +
        "\t\tname=\"Tuberia\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.tuberias.Tuberia\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.tuberias.Tuberia\"\r\n" +
        "\t\tcategory=\"custom_1744630652819\"/>\r\n" +
        "\t<addCategory\r\n" +
        "\t\tid=\"custom_1744630690841\"\r\n" +
        "\t\tname=\"PasivosSpgn\"\r\n" +
        "\t\tdescription=\"\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\topen=\"true\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.pasivos.Etiqueta_1744630746768\"\r\n" +
        "\t\tname=\"Etiqueta\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.pasivos.Etiqueta\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.pasivos.Etiqueta\"\r\n" +
        "\t\tcategory=\"custom_1744630690841\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.pasivos.Imagen_1744630746768\"\r\n" +
        "\t\tname=\"Imagen\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.pasivos.Imagen\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.pasivos.Imagen\"\r\n" +
        "\t\tcategory=\"custom_1744630690841\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.pasivos.Imagen2_1744630746768\"\r\n" +
        "\t\tname=\"Imagen2\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.pasivos.Imagen2\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.pasivos.Imagen2\"\r\n" +
        "\t\tcategory=\"custom_1744630690841\"/>\r\n" +
        "\t<addCategory\r\n" +
        "\t\tid=\"custom_1744630754398\"\r\n" +
        "\t\tname=\"ComponentesSpgn\"\r\n" +
        "\t\tdescription=\"\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\topen=\"true\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.componentes.CronoTimer_1744630796338\"\r\n" +
        "\t\tname=\"CronoTimer\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.componentes.CronoTimer\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.componentes.CronoTimer\"\r\n" +
        "\t\tcategory=\"custom_1744630754398\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.componentes.DialogoLogin_1744630796338\"\r\n" +
        "\t\tname=\"DialogoLogin\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.componentes.DialogoLogin\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.componentes.DialogoLogin\"\r\n" +
        "\t\tcategory=\"custom_1744630754398\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.componentes.DialogoMensaje_1744630796338\"\r\n" +
        "\t\tname=\"DialogoMensaje\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.componentes.DialogoMensaje\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.componentes.DialogoMensaje\"\r\n" +
        "\t\tcategory=\"custom_1744630754398\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.componentes.PanelCalendario_1744630796338\"\r\n" +
        "\t\tname=\"PanelCalendario\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.componentes.PanelCalendario\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.componentes.PanelCalendario\"\r\n" +
        "\t\tcategory=\"custom_1744630754398\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.componentes.PanelCalendarioHoja_1744630796338\"\r\n" +
        "\t\tname=\"PanelCalendarioHoja\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.componentes.PanelCalendarioHoja\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.componentes.PanelCalendarioHoja\"\r\n" +
        "\t\tcategory=\"custom_1744630754398\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.componentes.PanelEmergente_1744630796338\"\r\n" +
        "\t\tname=\"PanelEmergente\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.componentes.PanelEmergente\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.componentes.PanelEmergente\"\r\n" +
        "\t\tcategory=\"custom_1744630754398\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.componentes.SimpleLogin_1744630796338\"\r\n" +
        "\t\tname=\"SimpleLogin\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.componentes.SimpleLogin\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.componentes.SimpleLogin\"\r\n" +
        "\t\tcategory=\"custom_1744630754398\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.componentes.TecladoNormal_1744630796338\"\r\n" +
        "\t\tname=\"TecladoNormal\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.componentes.TecladoNormal\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.componentes.TecladoNormal\"\r\n" +
        "\t\tcategory=\"custom_1744630754398\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.componentes.TecladoNormaLPassword_1744630796338\"\r\n" +
        "\t\tname=\"TecladoNormaLPassword\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.componentes.TecladoNormaLPassword\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.componentes.TecladoNormaLPassword\"\r\n" +
        "\t\tcategory=\"custom_1744630754398\"/>\r\n" +
        "\t<addComponent\r\n" +
        "\t\tid=\"spgn.pgn.gui.cliente.graficos.cmp.componentes.TecladoNumerico_1744630796338\"\r\n" +
        "\t\tname=\"TecladoNumerico\"\r\n" +
        "\t\tdescription=\"Custom component: spgn.pgn.gui.cliente.graficos.cmp.componentes.TecladoNumerico\"\r\n" +
        "\t\tvisible=\"true\"\r\n" +
        "\t\tclass=\"spgn.pgn.gui.cliente.graficos.cmp.componentes.TecladoNumerico\"\r\n" +
        "\t\tcategory=\"custom_1744630754398\"/>\r\n" +
        "</commands>\r\n";
    }
}
