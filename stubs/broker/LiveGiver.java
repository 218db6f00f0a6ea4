// Part of the stand-in broker server (BrokerServer): the streaming servlet LiveGiverServlet. m=R holds a chunked reply
// open (a <S> line with the stream keys, then each tick a <H> heartbeat and one <P> line per subscription, built by
// MarketLines), m=US subscribes and unsubscribes caller ids, m=U stops the stream. While the setting broker.quiet is true
// the streams fall silent (a network outage as the app sees it).
package broker;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class LiveGiver {
    /** One open m=R reply; its subscriptions map a caller id to items {item type, exchange, code}. */
    private static final class Stream {
        final String id;
        final String key;
        final State.Session session;
        final Map<String, List<String[]>> subscriptions = new LinkedHashMap<>();
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        /** What each subscription has been sent, for the updates of later ticks (MarketLines.line). */
        final Map<String, Object> memo = new ConcurrentHashMap<>();
        volatile boolean stopped;

        Stream(String id, String key, State.Session session) {
            this.id = id;
            this.key = key;
            this.session = session;
        }
    }

    private final State state;
    private final MarketLines market;
    private final Map<String, Stream> streams = new ConcurrentHashMap<>();
    private final AtomicInteger count = new AtomicInteger();

    LiveGiver(State state) {
        this.state = state;
        this.market = new MarketLines(state);
    }

    String handle(Request request) throws IOException {
        switch (request.param("m")) {
            case "R":
                read(request);
                return null;
            case "US":
                return subscribe(request);
            case "U":
                Stream stream = find(request);
                if (stream != null) {
                    stream.stopped = true;
                }
                return new Tags("D").add("RC", stream == null ? "1" : "0").toString();
            default:
                return Tags.error("1", "Unknown mode " + request.param("m"));
        }
    }

    /** The caller's stream named by the I and P fields. */
    private Stream find(Request request) {
        Stream stream = streams.get(request.param("I"));
        return stream != null && stream.key.equals(request.param("P")) && stream.session == request.session ? stream : null;
    }

    private void read(Request request) throws IOException {
        Stream old = streams.get(request.param("oI"));
        if (old != null && old.session == request.session) {
            old.stopped = true;
        }
        Stream stream = new Stream(String.valueOf(count.incrementAndGet()), state.newId(), request.session);
        streams.put(stream.id, stream);
        HttpExchange exchange = request.exchange;
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (quiet() && !stream.stopped) {
                Thread.sleep(200);
            }
            write(out, "<S><I V=" + stream.id + "><P V=" + stream.key + "><A V=" + request.session.user.get("id")
                    + "><C V=" + state.setting("tick_seconds") + "></S>");
            int sent = state.quotes.tick();
            while (!stream.stopped && state.sessions.containsKey(stream.session.id)) {
                if (quiet()) {
                    Thread.sleep(200);
                    continue;
                }
                String line = stream.lines.poll(200, TimeUnit.MILLISECONDS);
                if (line != null) {
                    write(out, line);
                }
                int tick = state.quotes.tick();
                if (tick != sent) {
                    sent = tick;
                    write(out, "<H>");
                    synchronized (stream) {
                        // First lines still queued by subscribe, so a subscription's first line precedes its updates.
                        for (String queued = stream.lines.poll(); queued != null; queued = stream.lines.poll()) {
                            write(out, queued);
                        }
                        for (Map.Entry<String, List<String[]>> subscription : stream.subscriptions.entrySet()) {
                            String data = market.line(subscription.getKey(), subscription.getValue(), false, stream.memo);
                            if (data != null) {
                                write(out, data);
                            }
                        }
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // the app closed the connection
        } finally {
            streams.remove(stream.id);
            exchange.close();
        }
    }

    /** Setting broker.quiet=true: open streams send nothing (no heartbeats, no data) and new ones no keys, until cleared. */
    private static boolean quiet() {
        return Boolean.getBoolean("broker.quiet");
    }

    private static void write(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * m=US: oNCI old caller ids oCI<k> to drop, then nNS new items: nCI<k> caller id, nIT<k> item type, nE<k>
     * exchange, nS<k> code. Items of one caller id form one subscription, whose current data is sent at once.
     */
    private String subscribe(Request request) {
        Stream stream = find(request);
        if (stream == null) {
            return Tags.error("1", "Unknown stream");
        }
        Map<String, List<String[]>> added = new LinkedHashMap<>();
        for (int k = 1; k <= request.intParam("nNS"); k++) {
            added.computeIfAbsent(request.param("nCI" + k), id -> new ArrayList<>())
                    .add(new String[]{request.param("nIT" + k), request.param("nE" + k), request.param("nS" + k)});
        }
        synchronized (stream) {
            for (int k = 1; k <= request.intParam("oNCI"); k++) {
                stream.subscriptions.remove(request.param("oCI" + k));
            }
            stream.subscriptions.putAll(added);
            for (Map.Entry<String, List<String[]>> subscription : added.entrySet()) {
                String data = market.line(subscription.getKey(), subscription.getValue(), true, stream.memo);
                if (data != null) {
                    stream.lines.add(data);
                }
            }
        }
        return new Tags("D").add("RC", "0").toString();
    }
}
