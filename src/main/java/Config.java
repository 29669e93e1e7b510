/**
 *Settings the servers share: outgoing SMTP server, served domains, version and homepage
 */
class Config {
    public String OutgoingServer;
    public String ServedDomains;
    public String versionString;
    public String homepageString;
}
