// A short caller of the library: a CIDR, a key pair, a node with a tunnel, an enrolment, and the helpers.
import app.mlkit.ModelDirectories;
import app.random.RandomBase;
import talvoTix.CIDR;
import talvoTix.Nebula;
import talvoTix.TalvoTix;

public class Example {
    public static void main(String[] args) {
        CIDR cidr = TalvoTix.parseCIDR(args.length > 0 ? args[0] : "10.1.2.3/24");
        System.out.println("cidr: " + cidr);

        String keys = TalvoTix.generateKeyPair();
        String key = keys.replaceAll("(?s).*\"PrivateKey\":\"(.*?)\".*", "$1").replace("\\u000a", "\n");
        Nebula node = TalvoTix.newNebula("tun:\n  dev: tun1\n", key, "", 1);
        node.start();
        System.out.println("tunnel: " + node.setRemoteForTunnel(cidr.getIp(), "127.0.0.1:4242"));
        System.out.println("hostmap: " + node.listHostmap(false));
        node.stop();

        String token = args.length > 1 ? args[1] : "example";
        System.out.println("site: " + TalvoTix.newAPIClient("localhost:8080").enroll(token).getSite());

        for (int i = 0; i < 3; i++) {
            System.out.println("random bits: " + RandomBase.Default.nextBits());
        }
        System.out.println("models: " + ModelDirectories.translatePackage + " " + ModelDirectories.customPackage
                + " " + ModelDirectories.basePackage);
    }
}
