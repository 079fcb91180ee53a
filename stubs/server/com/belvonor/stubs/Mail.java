/*
 * Stands in for Gmail's IMAP server (imap.gmail.com:993, TLS, XOAUTH2): GreenMail on this
 * machine with the stand-ins' certificate, one account (Stubs.ACCOUNT) whose XOAUTH2 token is
 * Stubs.TOKEN, and its Sent folder "[Gmail]/Sent Mail" holding the messages in data/mail, in the
 * order of their file names (so their UIDs follow that order).
 */
package com.belvonor.stubs;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Flags;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

final class Mail {
    static final String SENT = "[Gmail]/Sent Mail";

    static GreenMail start(File data, File keyStore) throws Exception {
        // read by GreenMail's socket factory; the key store's password is GreenMail's default
        System.setProperty("greenmail.tls.keystore.file", keyStore.getPath());
        GreenMail mail = new GreenMail(new ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS));
        mail.start();
        GreenMailUser user = mail.setUser(Stubs.ACCOUNT, Stubs.ACCOUNT, Stubs.TOKEN);
        MailFolder sent = mail.getManagers().getImapHostManager().createMailbox(user, SENT);
        File[] files = new File(data, "mail").listFiles();
        Arrays.sort(files);
        Session session = Session.getInstance(new Properties());
        for (File f : files) {
            try (InputStream in = new FileInputStream(f)) {
                MimeMessage m = new MimeMessage(session, in);
                sent.appendMessage(m, new Flags(Flags.Flag.SEEN), m.getSentDate());
            }
        }
        return mail;
    }
}
