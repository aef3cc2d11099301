package org.jpedal.o.b;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jpedal.clip.RenderTarget;
import org.jpedal.objects.TextMatrix;

/**
 * The q/Q stack of graphics states. A pop also tells the render target the clip, alpha and blend
 * mode of the state it brings back.
 */
public final class GraphicsStateStack {

    private final Deque<TextMatrix> states = new ArrayDeque<>();

    /**
     * q: saves a copy of the state; the caller goes on changing its own.
     */
    public void push(final TextMatrix gs, final RenderTarget renderer) {
        states.push(new TextMatrix(gs));
    }

    /**
     * Q: the state saved by the matching q. An unmatched Q throws NoSuchElementException and
     * leaves the caller's state as it was.
     */
    public TextMatrix pop(final RenderTarget renderer) {
        final TextMatrix gs = states.pop();
        if (renderer != null) {
            renderer.updateGraphicsState(gs, null, false);
            renderer.setAlpha(1, gs.getAlpha(1), gs.getBlendMode());
            renderer.setAlpha(2, gs.getAlpha(2), gs.getBlendMode());
        }
        return gs;
    }
}
