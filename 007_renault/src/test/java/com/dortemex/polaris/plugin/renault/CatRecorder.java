package com.dortemex.polaris.plugin.renault;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.io.MessageSender;
import com.dianping.cat.message.io.TransportManager;
import com.dianping.cat.message.spi.MessageTree;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The CAT client's transport in the tests (registered in META-INF/plexus/components.xml): keeps
 * every message tree the client sends; and a reader of the messages the client holds.
 */
public class CatRecorder implements TransportManager, MessageSender {

    public static final BlockingQueue<MessageTree> SENT = new LinkedBlockingQueue<>();

    /**
     * The children of this thread's innermost open CAT transaction, as "type name status data".
     */
    public static List<String> openChildren() {
        List<String> children = new ArrayList<>();
        for (Message child : Cat.getManager().getPeekTransaction().getChildren()) {
            children.add(describe(child));
        }
        return children;
    }

    public static String describe(Message message) {
        return message.getType() + " " + message.getName() + " " + message.getStatus() + " " + message.getData();
    }

    @Override
    public MessageSender getSender() {
        return this;
    }

    @Override
    public void initialize(List<InetSocketAddress> addresses) {
    }

    @Override
    public void send(MessageTree tree) {
        SENT.add(tree);
    }

    @Override
    public void shutdown() {
    }
}
