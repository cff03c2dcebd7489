package hr.in2.nlb.mskladi.stubs;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

/**
 * Starts the two stand-in servers (token server and bank API) on 127.0.0.1, issues one token,
 * prints their URLs and the token, and writes them to target/stand-ins.properties for the example.
 * Arguments: the token server's port and the bank API's port (default 8080 and 8443).
 */
public class StandIns {

    public static void main(String[] args) throws Exception {
        TokenServerStub tokens = new TokenServerStub();
        tokens.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        BankApiStub bank = new BankApiStub(tokens);
        bank.start(args.length > 1 ? Integer.parseInt(args[1]) : 8443);
        TokenServerStub.Issued issued = tokens.issue(false);

        Properties props = new Properties();
        props.setProperty("tokenServerUrl", tokens.baseUrl());
        props.setProperty("bankUrl", bank.baseUrl());
        props.setProperty("serialNumber", issued.serialNumber);
        props.setProperty("activationCode", issued.activationCode);
        props.setProperty("registrationPassword", issued.registrationPassword);
        new File("target").mkdirs();
        try (FileWriter writer = new FileWriter("target/stand-ins.properties")) {
            props.store(writer, "stand-ins started");
        }
        for (String name : props.stringPropertyNames()) {
            System.out.println(name + " = " + props.getProperty(name));
        }
        System.out.println("Stand-ins running; stop with Ctrl-C.");
        Thread.currentThread().join();
    }
}
