// Stand-in for the app's web site (GlobalVariables.VERSION_URL and DOWNLOAD_URL): it answers the
// version path with the version text and the download path with the file's bytes it is given;
// anything else is 404.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public class AppSite extends StubServer {

    public static final String VERSION_PATH = "/trackme/wkt/wkt.php";
    public static final String DOWNLOAD_PATH = "/trackme/download/trackme.apk";

    private volatile String version;
    private volatile byte[] download;

    public AppSite() throws IOException {
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDownload(byte[] download) {
        this.download = download;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals(VERSION_PATH) && version != null) {
            answer(exchange, 200, version);
        } else if (path.equals(DOWNLOAD_PATH) && download != null) {
            answer(exchange, 200, download);
        } else {
            answer(exchange, 404, "Not Found");
        }
    }
}
