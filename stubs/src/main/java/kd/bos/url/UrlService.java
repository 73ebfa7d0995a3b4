// Stand-in for the platform's address service: the address the stand-in's server answers at.
package kd.bos.url;

public final class UrlService {
    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return "http://localhost/ierp";
    }
}
