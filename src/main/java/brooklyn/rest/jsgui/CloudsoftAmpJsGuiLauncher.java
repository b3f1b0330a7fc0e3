package brooklyn.rest.jsgui;

import brooklyn.config.BrooklynServiceAttributes;
import brooklyn.management.ManagementContext;
import brooklyn.management.internal.LocalManagementContext;
import brooklyn.rest.BrooklynRestApiLauncher;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the JS GUI webapp at the server root, with the REST API installed as a servlet filter on
 * that same webapp and a new local management context.
 */
public class CloudsoftAmpJsGuiLauncher {

    private static final Logger log = LoggerFactory.getLogger(CloudsoftAmpJsGuiLauncher.class);

    public static void main(String[] args) throws Exception {
        startJavascriptAndRest();
        // Logged only after startup has returned without throwing.
        log.info("Press Ctrl-C to quit.");
    }
    
    public static Server startJavascriptAndRest() throws Exception {
        ManagementContext managementContext = new LocalManagementContext();

        WebAppContext context = new WebAppContext();
        // The same management context instance is stored on the webapp and passed to startServer,
        // so the GUI and the REST layer share it.
        context.setAttribute(BrooklynServiceAttributes.BROOKLYN_MANAGEMENT_CONTEXT, managementContext);
        context.setContextPath("/");
        context.setWar(findJsguiWebappFiles());
        BrooklynRestApiLauncher.installAsServletFilter(context);
        
        return BrooklynRestApiLauncher.startServer(managementContext, context, "programmatic Jersey ServletContainer filter on webapp at "+context.getWar());
    }


    /**
     * Locates the JS GUI webapp: the built classes directory of the jsgui project if present,
     * otherwise a WAR in its target directory.
     *
     * @throws IllegalStateException if neither can be found
     */
    public static String findJsguiWebappFiles() {
        String result = null;
        
        /* 
         * Option 1: the jsgui project has been built and its classes directory
         * contains the index page and the application script.
         */
        if (BrooklynRestApiLauncher.findMatchingFile("../jsgui/target/classes/index.html")!=null && BrooklynRestApiLauncher.findMatchingFile("../jsgui/target/classes/assets/js/model/application.js")!=null) {
            // Both the index page and the application script must be present; if either is absent,
            // the lookup falls through to the WAR.
            return "../jsgui/target/classes/";
        }
        
        /* 
         * Option 2: a packaged WAR in the jsgui project's target directory.
         */
        result = BrooklynRestApiLauncher.findMatchingFile("../jsgui/target/*.war");
        // A built classes directory takes priority over a WAR when both exist.
        if (result!=null) return result;
        
        // Nothing found is fatal: there is no further fallback.
        throw new IllegalStateException("can't find WAR needed to run AMP JS GUI");
    }

}
