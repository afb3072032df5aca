/*
 * Timer task that schedules itself on the host's timer when constructed and asks the canvas to
 * redraw every 700 ms.
 */
package unnamed;

import java.util.TimerTask;

public final class RefreshTask
  extends TimerTask
{
  private final App canvas;
  public final BaseScreen form;

  public RefreshTask(App canvas, BaseScreen form) {
    this.canvas = canvas;
    this.form = form;
    AppHost.getInstance().getTimer().schedule(this, 700, 700);
  }

  public final void run() {
    this.canvas.redraw();
  }
}
