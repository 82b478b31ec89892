/*
 * Unlike the library's controller, this one sends mail at once on the caller's thread and throws
 * on failure instead of queuing it in an outbox, and its folder refresh ignores refreshRemote and
 * the listener and only synchronizes the inbox instead of listing the account's folders.
 */
package com.fsck.k9.controller;

import android.content.Context;
import android.net.Uri;

import com.fsck.k9.Account;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.ConnectionSecurity;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.ServerSettings;
import com.fsck.k9.mailstore.LocalFolder;
import com.fsck.k9.mailstore.b_2;
import com.fsck.k9.mailstore.h;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.Folder;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Stand-in for the mail library's controller (com.fsck.k9.controller.MessagingController): keeps
 * the local store in step with the IMAP server, downloads, deletes and sends mails. The protocol
 * work is handed to JavaMail (javax.mail); long work runs on a background thread.
 */
public class MessagingController {
	private static MessagingController instance;

	private final Context context;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	private MessagingController(Context context) {
		this.context = context.getApplicationContext();
	}

	/** The controller of the running app (getInstance). */
	public static synchronized MessagingController a(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new MessagingController(context);
		}
		return instance;
	}

	/** Refreshes the account's folders in the background (listFolders): the inbox is synchronized. */
	public void b(final Account account, boolean refreshRemote, c listener) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					synchronizeMailbox(account, account.getInboxFolderName());
				} catch (MessagingException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** Deletes the mails on the server and on the device (deleteMessages). */
	public void a(final List<h> messages, c listener) {
		final List<h> copies = new ArrayList<h>(messages);
		for (h message : copies) {
			message.getFolder().removeMessage(message.getUid());
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				for (h message : copies) {
					try {
						Account account = com.fsck.k9.f.a(context).a(message.getFolder().getAccountUuid());
						if (account != null && message.getFolder().getName().equals(account.getInboxFolderName())) {
							deleteRemote(account, message.getUid());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/** Downloads the whole mail with its attachments (loadMessageRemote). */
	public void a(final Account account, final String folder, final String uid, final c listener) {
		listener.c(account, folder, uid);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					h message = downloadFull(account, folder, uid);
					listener.a(account, folder, uid, message);
				} catch (Throwable t) {
					listener.a(account, folder, uid, t);
				}
			}
		});
	}

	/** Connects to the server of settings and signs in (the check of the setup screens). */
	public static void checkSettings(ServerSettings settings) throws MessagingException {
		try {
			if (settings.type == ServerSettings.Type.IMAP) {
				Store store = openStore(settings);
				store.close();
			} else {
				javax.mail.Transport transport = openTransport(settings);
				transport.close();
			}
		} catch (javax.mail.MessagingException e) {
			throw new MessagingException(e.getMessage(), e);
		}
	}

	/** Reads the server's folder into the local one: new mails are stored, gone ones dropped. */
	public void synchronizeMailbox(Account account, String folderName) throws MessagingException {
		ServerSettings settings = ServerSettings.decode(account.getStoreUri());
		try {
			Store store = openStore(settings);
			try {
				Folder remote = store.getFolder(folderName);
				remote.open(Folder.READ_ONLY);
				LocalFolder local = account.Q().getFolder(folderName);
				List<String> uids = new ArrayList<String>();
				// Each mail in the server folder that the device lacks is fetched, with no cap on
				// how many. The library's sync fetches only up to the account's visible-message
				// count.
				for (javax.mail.Message remoteMessage : remote.getMessages()) {
					String uid = String.valueOf(((UIDFolder) remote).getUID(remoteMessage));
					uids.add(uid);
					if (local.getMessage(uid) == null) {
						local.storeMessage(toLocal(uid, remoteMessage, null));
					}
				}
				local.retainMessages(uids);
				remote.close(false);
			} finally {
				store.close();
			}
		} catch (javax.mail.MessagingException e) {
			throw new MessagingException(e.getMessage(), e);
		}
	}

	/** Sends a mail from the account over SMTP and keeps a copy in its sent folder (sendMessage). */
	public void sendMessage(Account account, List<String> to, List<String> cc, String subject, String text,
			List<b_2> attachments) throws MessagingException {
		ServerSettings settings = ServerSettings.decode(account.getTransportUri());
		try {
			javax.mail.Transport transport = openTransport(settings);
			MimeMessage mime = new MimeMessage(session(settings));
			mime.setFrom(new InternetAddress(account.j()));
			for (String address : to) {
				mime.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(address));
			}
			for (String address : cc) {
				mime.addRecipient(javax.mail.Message.RecipientType.CC, new InternetAddress(address));
			}
			mime.setSubject(subject, "UTF-8");
			mime.setSentDate(new Date());
			MimeMultipart multipart = new MimeMultipart();
			MimeBodyPart textPart = new MimeBodyPart();
			textPart.setText(text, "UTF-8");
			multipart.addBodyPart(textPart);
			for (b_2 attachment : attachments) {
				MimeBodyPart filePart = new MimeBodyPart();
				filePart.attachFile(new File(attachment.e.getPath()));
				filePart.setFileName(attachment.name);
				multipart.addBodyPart(filePart);
			}
			mime.setContent(multipart);
			mime.saveChanges();
			try {
				transport.sendMessage(mime, mime.getAllRecipients());
			} finally {
				transport.close();
			}
			account.Q().getFolder(account.u()).storeMessage(toLocal("sent-" + System.currentTimeMillis(), mime, null));
		} catch (javax.mail.MessagingException e) {
			throw new MessagingException(e.getMessage(), e);
		} catch (java.io.IOException e) {
			throw new MessagingException(e.getMessage(), e);
		}
	}

	private h downloadFull(Account account, String folderName, String uid) throws Exception {
		ServerSettings settings = ServerSettings.decode(account.getStoreUri());
		Store store = openStore(settings);
		try {
			Folder remote = store.getFolder(folderName);
			remote.open(Folder.READ_ONLY);
			javax.mail.Message remoteMessage = ((UIDFolder) remote).getMessageByUID(Long.parseLong(uid));
			if (remoteMessage == null) {
				throw new MessagingException("message " + uid + " not on the server");
			}
			File dir = new File(context.getCacheDir(), "mail/" + account.d() + "/" + uid);
			dir.mkdirs();
			h message = toLocal(uid, remoteMessage, dir);
			message.setFlag(Flag.X_DOWNLOADED_FULL, true);
			account.Q().getFolder(folderName).storeMessage(message);
			remote.close(false);
			return message;
		} finally {
			store.close();
		}
	}

	private void deleteRemote(Account account, String uid) throws javax.mail.MessagingException {
		ServerSettings settings = ServerSettings.decode(account.getStoreUri());
		Store store = openStore(settings);
		try {
			Folder remote = store.getFolder(account.getInboxFolderName());
			remote.open(Folder.READ_WRITE);
			javax.mail.Message remoteMessage = ((UIDFolder) remote).getMessageByUID(Long.parseLong(uid));
			if (remoteMessage != null) {
				remoteMessage.setFlag(javax.mail.Flags.Flag.DELETED, true);
			}
			remote.close(true);
		} finally {
			store.close();
		}
	}

	/** A stored copy of a server mail; with saveDir the attachments are written there too. */
	private static h toLocal(String uid, javax.mail.Message remote, File saveDir) throws javax.mail.MessagingException {
		StringBuilder text = new StringBuilder();
		List<b_2> attachments = new ArrayList<b_2>();
		try {
			readPart(remote, text, attachments, saveDir);
		} catch (java.io.IOException e) {
			throw new javax.mail.MessagingException(e.getMessage(), e);
		}
		h message = new h(uid, remote.getSubject(), addresses(remote.getFrom()),
				addresses(remote.getRecipients(javax.mail.Message.RecipientType.TO)),
				addresses(remote.getRecipients(javax.mail.Message.RecipientType.CC)), remote.getSentDate(), text.toString());
		message.getAttachments().addAll(attachments);
		message.setFlag(Flag.SEEN, remote.isSet(javax.mail.Flags.Flag.SEEN));
		return message;
	}

	private static void readPart(Part part, StringBuilder text, List<b_2> attachments, File saveDir)
			throws javax.mail.MessagingException, java.io.IOException {
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				readPart(multipart.getBodyPart(i), text, attachments, saveDir);
			}
		} else if (part.getFileName() == null && part.isMimeType("text/*") && text.length() == 0) {
			text.append(String.valueOf(part.getContent()));
		} else if (part.getFileName() != null) {
			String name = javax.mail.internet.MimeUtility.decodeText(part.getFileName());
			String type = part.getContentType().split(";")[0].trim();
			b_2 attachment = new b_2(name, type, part.getSize());
			if (saveDir != null) {
				File file = new File(saveDir, new File(name).getName());
				InputStream in = part.getInputStream();
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
					in.close();
				}
				attachment.e = Uri.fromFile(file);
			}
			attachments.add(attachment);
		}
	}

	private static Address[] addresses(javax.mail.Address[] addresses) {
		if (addresses == null) {
			return new Address[0];
		}
		Address[] result = new Address[addresses.length];
		for (int i = 0; i < addresses.length; i++) {
			InternetAddress address = (InternetAddress) addresses[i];
			result[i] = new Address(address.getAddress(), address.getPersonal());
		}
		return result;
	}

	private static Session session(ServerSettings settings) {
		String protocol = protocol(settings);
		Properties properties = new Properties();
		properties.put("mail." + protocol + ".connectiontimeout", "15000");
		properties.put("mail." + protocol + ".timeout", "15000");
		if (settings.type == ServerSettings.Type.SMTP) {
			properties.put("mail." + protocol + ".auth", "true");
		}
		return Session.getInstance(properties);
	}

	private static String protocol(ServerSettings settings) {
		boolean ssl = settings.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED;
		if (settings.type == ServerSettings.Type.IMAP) {
			return ssl ? "imaps" : "imap";
		}
		return ssl ? "smtps" : "smtp";
	}

	private static Store openStore(ServerSettings settings) throws javax.mail.MessagingException {
		Store store = session(settings).getStore(protocol(settings));
		store.connect(settings.host, settings.port, settings.username, settings.password);
		return store;
	}

	private static javax.mail.Transport openTransport(ServerSettings settings) throws javax.mail.MessagingException {
		javax.mail.Transport transport = session(settings).getTransport(protocol(settings));
		transport.connect(settings.host, settings.port, settings.username, settings.password);
		return transport;
	}
}
