package my.download;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/**
 * Real FTP, SFTP, WebDAV and SMB servers on loopback for the network storage tests, each with the
 * user {@link #USER}, the password {@link #PASSWORD} and a folder of files made for the test:
 * Apache FtpServer, Apache MINA SSHD with its SFTP subsystem, Tomcat's WebdavServlet (Basic
 * authentication) and Debian's smbd (samba), started in a private configuration. smbd serves
 * the share "share" to the user running the tests, who is given the password.
 * <p>
 * Run as a program, it serves a folder with all four for a person:
 * {@code java -cp <test class path> my.download.LocalServers FOLDER} (see the README).
 */
public final class LocalServers {
    public static final String USER = "tester";
    public static final String PASSWORD = "secret";
    public static final String SMB_SHARE = "share";

    private static final java.util.List<FtpServer> ftp = new java.util.ArrayList<>();
    private static SshServer sftp;
    private static Tomcat dav;
    private static Process smbd;

    private LocalServers() {
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Apache FtpServer on 127.0.0.1 (MLSD and passive mode on loopback); returns its port. */
    public static synchronized int startFtp(File root, File work) throws Exception {
        return startFtp(root, work, 0);
    }

    /** startFtp whose user is sent at most downloadRate bytes a second, as over a slow line (0: no limit). */
    public static synchronized int startFtp(File root, File work, int downloadRate) throws Exception {
        int port = freePort();
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        lf.setPort(port);
        DataConnectionConfigurationFactory dc = new DataConnectionConfigurationFactory();
        dc.setPassiveAddress("127.0.0.1");
        dc.setPassiveExternalAddress("127.0.0.1");
        lf.setDataConnectionConfiguration(dc.createDataConnectionConfiguration());
        sf.addListener("default", lf.createListener());
        PropertiesUserManagerFactory uf = new PropertiesUserManagerFactory();
        File users = new File(work, "ftpusers.properties");
        users.createNewFile();
        uf.setFile(users);
        uf.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        org.apache.ftpserver.ftplet.UserManager um = uf.createUserManager();
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(root.getAbsolutePath());
        user.setAuthorities(java.util.Arrays.asList(new WritePermission(), new TransferRatePermission(downloadRate, 0)));
        um.save(user);
        sf.setUserManager(um);
        FtpServer server = sf.createServer();
        server.start();
        ftp.add(server);
        return port;
    }

    /** Apache MINA SSHD with SFTP over root, password login; returns its port. */
    public static synchronized int startSftp(File root, File work) throws Exception {
        sftp = SshServer.setUpDefaultServer();
        sftp.setHost("127.0.0.1");
        sftp.setPort(freePort());
        sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(work, "hostkey.ser").toPath()));
        sftp.setPasswordAuthenticator((u, p, session) -> USER.equals(u) && PASSWORD.equals(p));
        sftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        sftp.start();
        return sftp.getPort();
    }

    /**
     * Lets one user hold at most max sessions at a time on the SFTP server, as many hosts do; a
     * further login is refused. 0 lifts the limit.
     */
    public static synchronized void limitSftpSessions(int max) {
        if (max > 0) org.apache.sshd.core.CoreModuleProperties.MAX_CONCURRENT_SESSIONS.set(sftp, max);
        else org.apache.sshd.core.CoreModuleProperties.MAX_CONCURRENT_SESSIONS.remove(sftp);
    }

    /** Tomcat's WebdavServlet over root at "/", Basic authentication, writable; returns its port. */
    public static synchronized int startWebDav(File root, File work) throws Exception {
        int port = freePort();
        dav = new Tomcat();
        dav.setBaseDir(work.getAbsolutePath());
        dav.setHostname("127.0.0.1");
        dav.setPort(port);
        dav.getConnector().setProperty("address", "127.0.0.1");
        Context ctx = dav.addContext("", root.getAbsolutePath());
        Wrapper w = Tomcat.addServlet(ctx, "webdav", new WebdavServlet());
        w.addInitParameter("listings", "true");
        w.addInitParameter("readonly", "false");
        ctx.addServletMappingDecoded("/*", "webdav");
        LoginConfig lc = new LoginConfig();
        lc.setAuthMethod("BASIC");
        lc.setRealmName("dav");
        ctx.setLoginConfig(lc);
        SecurityConstraint sc = new SecurityConstraint();
        sc.addAuthRole("user");
        SecurityCollection col = new SecurityCollection();
        col.addPattern("/*");
        sc.addCollection(col);
        ctx.addConstraint(sc);
        ctx.addSecurityRole("user");
        ctx.getPipeline().addValve(new BasicAuthenticator());
        dav.addUser(USER, PASSWORD);
        dav.addRole(USER, "user");
        dav.start();
        return port;
    }

    /**
     * Debian's smbd with a private configuration in work, sharing root as {@link #SMB_SHARE} to
     * the user running the tests with {@link #PASSWORD}; returns its port. A missing smbd (package
     * samba, installed by .ci/run) fails here.
     */
    public static synchronized int startSmb(File root, File work) throws Exception {
        File smbdBin = new File("/usr/sbin/smbd");
        if (!smbdBin.canExecute()) throw new IOException(smbdBin + " is missing: install the package samba");
        int port = freePort();
        for (String d : new String[]{"private", "state", "cache", "lock", "pid", "ncalrpc"}) {
            new File(work, d).mkdirs();
        }
        String w = work.getAbsolutePath();
        String conf = "[global]\n"
                + "server role = standalone server\n"
                + "smb ports = " + port + "\n"
                + "interfaces = lo\nbind interfaces only = yes\ndisable netbios = yes\n"
                + "private dir = " + w + "/private\nstate directory = " + w + "/state\n"
                + "cache directory = " + w + "/cache\nlock directory = " + w + "/lock\n"
                + "pid directory = " + w + "/pid\nncalrpc dir = " + w + "/ncalrpc\n"
                + "passdb backend = tdbsam:" + w + "/private/passdb.tdb\n"
                + "log file = " + w + "/log.%m\nlog level = 1\n"
                + "load printers = no\nprinting = bsd\nprintcap name = /dev/null\ndisable spoolss = yes\n"
                + "server min protocol = SMB2\n"
                + "[" + SMB_SHARE + "]\npath = " + root.getAbsolutePath() + "\nread only = no\nguest ok = no\n";
        File confFile = new File(work, "smb.conf");
        Files.write(confFile.toPath(), conf.getBytes(StandardCharsets.UTF_8));
        Process p = new ProcessBuilder("pdbedit", "-s", confFile.getAbsolutePath(), "-a", "-u", smbUser(), "-t")
                .redirectErrorStream(true).start();
        try (OutputStream o = p.getOutputStream()) {
            o.write((PASSWORD + "\n" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
        }
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IOException("pdbedit failed");
        // smbd keeps its own process group: on stopping it signals its whole group
        smbd = new ProcessBuilder(smbdBin.getAbsolutePath(), "--foreground", "-s", confFile.getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(new File(work, "smbd.out")).start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return port;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IOException("smbd did not start");
    }

    /** The SMB user: smbd maps SMB users to system users, so the one running the tests. */
    public static String smbUser() {
        return System.getProperty("user.name");
    }

    public static synchronized void stopAll() {
        for (FtpServer server : ftp) server.stop();
        ftp.clear();
        try {
            if (sftp != null) sftp.stop(true);
        } catch (IOException ignored) {
        }
        sftp = null;
        try {
            if (dav != null) {
                dav.stop();
                dav.destroy();
            }
        } catch (Exception ignored) {
        }
        dav = null;
        if (smbd != null) {
            smbd.descendants().forEach(ProcessHandle::destroy);
            smbd.destroy();
        }
        smbd = null;
    }

    /** Serves args[0] over FTP, SFTP, WebDAV and SMB until stopped; prints the ports. */
    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : ".").getAbsoluteFile();
        File work = Files.createTempDirectory("local-servers").toFile();
        System.out.println("user " + USER + ", password " + PASSWORD + " (SMB: user " + smbUser() + ", share " + SMB_SHARE + ")");
        System.out.println("ftp    127.0.0.1:" + startFtp(root, work));
        System.out.println("sftp   127.0.0.1:" + startSftp(root, work));
        System.out.println("webdav 127.0.0.1:" + startWebDav(root, work));
        System.out.println("smb    127.0.0.1:" + startSmb(root, work));
        Runtime.getRuntime().addShutdownHook(new Thread(LocalServers::stopAll));
        Thread.currentThread().join();
    }
}
