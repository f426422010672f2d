/*
 * Wraps the byte streams of a connected link in Java object streams so that Message objects can
 * pass between the two devices. The constructor writes and flushes the output header on the
 * calling thread and starts two handler threads. It then queues the creation of the input stream
 * on the read thread. close queues the shutdown on the write thread, behind any writes already
 * posted there. connected and input are volatile because the read thread sets them while other
 * threads read them.
 */
package app.dialogs;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import app.zalnovio.ai.Message;

/**
 * One open link to the other device, over a connected Bluetooth socket's streams. Messages travel
 * as serialized objects; reads block, so they run on readHandler's thread and writes on
 * writeHandler's. Each side writes its stream header at once and reads the other's on the read
 * thread, so neither waits for the other to open.
 */
public class BluetoothConnection {
    // The only classes a Message brings: anything else the other device sends is refused unmade.
    static final List<String> MESSAGE_CLASSES = Arrays.asList(Message.class.getName(), "[I", "[Ljava.lang.String;");

    /**
     * Starts true and is cleared when reading the other side's stream header fails on the read
     * thread.
     */
    public volatile boolean connected = true;
    public ObjectOutputStream output;
    /**
     * Stays null until the read thread has parsed the other side's header. Work that reads
     * messages should be posted to readHandler after the constructor's task, or should check for
     * null first.
     */
    public volatile ObjectInputStream input;
    public Handler readHandler;
    public Handler writeHandler;
    // The other player's name.
    public String userName;

    /**
     * Runs on the caller's thread, and the header write happens here, before either handler thread
     * exists. The read side is only queued, so the constructor returns without waiting for the
     * other device.
     */
    public BluetoothConnection(final InputStream in, OutputStream out, String userName) throws IOException {
        this.userName = userName;
        output = new ObjectOutputStream(out);
        // flush sends the serialization header at once. An ObjectInputStream constructor blocks
        // until it has read that header, so without the flush each side could wait for the other's
        // header.
        output.flush();
        HandlerThread reader = new HandlerThread("BluetoothRead");
        reader.start();
        readHandler = new Handler(reader.getLooper());
        HandlerThread writer = new HandlerThread("BluetoothWrite");
        writer.start();
        writeHandler = new Handler(writer.getLooper());
        // Posted rather than run inline, because building an ObjectInputStream blocks until the
        // peer's header arrives.
        readHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    input = new ObjectInputStream(in) {
                        // Refused as not found, so the stream reads past the object and the next
                        // message still reads.
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                            if (!MESSAGE_CLASSES.contains(desc.getName()))
                                throw new ClassNotFoundException(desc.getName());
                            return super.resolveClass(desc);
                        }

                        @Override
                        protected Class<?> resolveProxyClass(String[] interfaces) throws ClassNotFoundException {
                            // Dynamic proxy classes are always refused, since no Message needs
                            // one.
                            throw new ClassNotFoundException("proxy");
                        }
                    };
                } catch (IOException e) {
                    // On failure input stays null, so close and any readers must allow for a null
                    // stream.
                    connected = false;
                }
            }
        });
    }

    /**
     * Closes the link after the messages already handed to writeHandler: on a device closing a
     * socket's stream closes the socket, so the other side's read fails and its disconnection path runs.
     */
    public void close() {
        // Queued on the write thread so that earlier writes posted to writeHandler go out before
        // the stream closes.
        writeHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Closing errors are swallowed, so close never reports a failure to its
                    // caller.
                    output.close();
                    if (input != null)
                        input.close();
                } catch (IOException e) {
                }
            }
        });
    }
}
