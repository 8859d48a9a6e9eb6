/*
 * Loads the shipped log4j properties and points the socket and GELF appenders at ports opened by
 * the test. It then checks that one message from TaggedLogger reaches both, carrying its tags. The
 * socket appender delivers a serialized LoggingEvent over TCP, and the GELF appender delivers a
 * UDP datagram that may be gzip-compressed. The finally block reloads the classpath configuration
 * so later tests log as before.
 */
package com.lanteno.logging;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The shipped log4j settings, with the ports of a socket server and a GELF listener started here.
 */
class TaggedLoggerTest {

    @Test
    void taggedEventsReachTheSocketServerAndTheGelfListener() throws Exception {
        InetAddress localhost = InetAddress.getByName("localhost");
        // Both listeners bind to localhost on port 0, so free ports are picked and then written
        // into the settings below.
        try (ServerSocket socketServer = new ServerSocket(0, 1, localhost);
             DatagramSocket gelfListener = new DatagramSocket(0, localhost)) {
            // Ten-second timeouts make accept and receive fail the test instead of hanging when
            // nothing arrives.
            socketServer.setSoTimeout(10000);
            gelfListener.setSoTimeout(10000);
            Properties settings = new Properties();
            // The file is read by its source path relative to the working directory, so the test
            // must run from the project root.
            try (InputStream in = new FileInputStream("src/main/resources/log4j.properties")) {
                settings.load(in);
            }
            settings.setProperty("log4j.appender.socket.Port", String.valueOf(socketServer.getLocalPort()));
            settings.setProperty("log4j.appender.gelf.Port", String.valueOf(gelfListener.getLocalPort()));
            // a level set for this class makes the settings create its logger first
            settings.setProperty("log4j.logger." + TaggedLoggerTest.class.getName(), "INFO");
            // Resetting first removes appenders configured earlier before the edited settings are
            // applied.
            LogManager.resetConfiguration();
            PropertyConfigurator.configure(settings);

            TaggedLogger logger = TaggedLogger.getLogger(TaggedLoggerTest.class);
            logger.info("tagged hello");

            // The first object read from the connection is expected to be this single logged
            // event.
            try (Socket client = socketServer.accept();
                 ObjectInputStream events = new ObjectInputStream(client.getInputStream())) {
                LoggingEvent event = (LoggingEvent) events.readObject();
                assertEquals("tagged hello", event.getMessage());
                assertEquals(TaggedLoggerTest.class.getName(), event.getLoggerName());
                // The tags property must start with lanteno, and the message argument prints the
                // actual value on failure.
                assertTrue(String.valueOf(event.getProperty("tags")).startsWith("lanteno"), String.valueOf(event.getProperty("tags")));
            }

            DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
            gelfListener.receive(packet);
            InputStream body = new ByteArrayInputStream(packet.getData(), 0, packet.getLength());
            // A first byte of 0x1f marks a gzip stream, so the datagram is unzipped; otherwise it
            // is read as plain UTF-8.
            String gelf = IOUtils.toString(packet.getData()[0] == (byte) 0x1f ? new GZIPInputStream(body) : body, StandardCharsets.UTF_8);
            // In GELF, additional fields carry a leading underscore, so the tags appear as _tags
            // in the JSON.
            assertTrue(gelf.contains("tagged hello") && gelf.contains("\"_tags\":\"lanteno"), gelf);
        } finally {
            LogManager.resetConfiguration();
            // Reloads the properties from the classpath, the configuration used outside this test.
            PropertyConfigurator.configure(getClass().getResource("/log4j.properties"));
        }
    }
}
