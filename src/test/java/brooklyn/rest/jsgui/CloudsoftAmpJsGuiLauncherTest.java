/*
 * Exercises the launcher that serves the Javascript GUI and the REST API from one Jetty server,
 * and the launcher's lookup of webapp files. The first test reaches the management context through
 * the server's web-app handler, so a REST post can be checked against that same context's
 * applications. The second test creates and removes files under target to move the lookup from the
 * classes directory to the war, and then to failure.
 */
package brooklyn.rest.jsgui;

import static org.junit.Assert.*;

import brooklyn.config.BrooklynServiceAttributes;
import brooklyn.management.internal.LocalManagementContext;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

public class CloudsoftAmpJsGuiLauncherTest {

    @Test
    public void servesGuiAndRestOnOneManagementContext() throws Exception {
        Server server = CloudsoftAmpJsGuiLauncher.startJavascriptAndRest();
        // The cast holds only while the server's handler is a WebAppContext, and this context
        // attribute is how the test sees the REST layer's management state.
        LocalManagementContext mgmt = (LocalManagementContext) ((WebAppContext) server.getHandler())
                .getAttribute(BrooklynServiceAttributes.BROOKLYN_MANAGEMENT_CONTEXT);
        try {
            String url = "http://localhost:" + server.getConnectors()[0].getLocalPort();
            assertTrue(IOUtils.toString(new URL(url + "/")).contains("Javascript GUI"));
            HttpURLConnection post = (HttpURLConnection) new URL(url + "/v1/applications").openConnection();
            post.setDoOutput(true);
            post.setRequestProperty("Content-Type", "application/json");
            IOUtils.write("{\"name\":\"demo\",\"locations\":[\"localhost\"],"
                    + "\"entities\":[{\"name\":\"e1\",\"type\":\"brooklyn.entity.basic.BasicEntity\"}]}", post.getOutputStream());
            // A 201 means the REST layer accepted the spec, and the next line expects the demo
            // application as the first application of that same context.
            assertEquals(201, post.getResponseCode());
            assertEquals("demo", mgmt.getApplications().iterator().next().getDisplayName());
        } finally {
            server.stop();
            mgmt.terminate();
        }
    }

    @Test
    public void findsClassesOnlyWhenCompleteThenWarElseFails() throws Exception {
        File classes = new File("target/classes"), war = new File("target/brooklyn.war"), aside = new File("brooklyn.war");
        try {
            // With only index.html present, the test expects the classes directory to count as
            // incomplete, so the lookup falls back to the war.
            FileUtils.write(new File(classes, "index.html"), "");
            assertTrue(CloudsoftAmpJsGuiLauncher.findJsguiWebappFiles().endsWith("brooklyn.war"));
            FileUtils.write(new File(classes, "assets/js/model/application.js"), "");
            assertEquals("../jsgui/target/classes/", CloudsoftAmpJsGuiLauncher.findJsguiWebappFiles());
            FileUtils.deleteDirectory(classes);
            // With the war moved aside, neither source exists and the lookup is expected to throw
            // IllegalStateException; the finally block moves the war back so later runs still find
            // it.
            FileUtils.moveFile(war, aside);
            assertThrows(IllegalStateException.class, CloudsoftAmpJsGuiLauncher::findJsguiWebappFiles);
        } finally {
            FileUtils.deleteDirectory(classes);
            if (aside.exists()) FileUtils.moveFile(aside, war);
        }
    }
}
