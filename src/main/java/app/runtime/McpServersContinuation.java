/*
 * Suspension frame for AgentService.mcpServers. The iterator, list and name fields keep that
 * method's loop state across a suspension, separate from the fixed service it calls back into.
 */
package app.runtime;

import java.util.Iterator;
import java.util.List;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class McpServersContinuation extends ContinuationImpl {
    public Iterator iterator;
    public int label;
    public List list;
    public String name;
    public AgentService owner;
    public final AgentService service;
    public Object result;

    public McpServersContinuation(AgentService agentService, Continuation continuation) {
        super(continuation);
        this.service = agentService;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit on label makes mcpServers resume at the stored step instead of restarting
        // the loop.
        this.label |= Integer.MIN_VALUE;
        return this.service.mcpServers(this);
    }
}
