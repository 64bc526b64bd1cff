package app.export;

import relay.BufferCache;
import relay.ConnectState;
import relay.FrameProcessor;
import relay.RemoteLink;

/**
 * Открытый поток прибора, общий для выезда и записи (ReportExporter.acquire): разборщик, клиент
 * моста, кэш для реле и паспорт прибора из Hello.
 */
public final class ActiveLink {

    public final FrameProcessor processor;
    public final RemoteLink client;
    public final BufferCache sink;
    public final ConnectState state;

    public ActiveLink(FrameProcessor processor, RemoteLink client, BufferCache sink, ConnectState state) {
        this.processor = processor;
        this.client = client;
        this.sink = sink;
        this.state = state;
    }
}
