package com.belvonor.android;

import com.belvonor.stubs.Stubs;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Test helpers for the jobs that talk to the stand-in servers (stubs/server). */
class ServerJobs {
  /** Starts the stand-ins (once per JVM) and resets the engine as Screens does. */
  static void setUp() throws Exception {
    Screens.reset();
    Stubs.start();
  }

  /** Idles the main looper until the condition holds, for at most 20 s of real time. */
  static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      Screens.idle();
      Thread.sleep(20);
    }
    Screens.idle();
    if (!done.getAsBoolean())
      throw new AssertionError("timed out");
  }

  /**
   * @return the bodies posted to the path that contain the text (other test JVMs on this machine
   *     may post to the same stand-in)
   */
  static List<String> posts(String path, String containing) throws Exception {
    return Stubs.posts().stream().filter(p -> p.path().equals(path))
        .map(Stubs.Post::body).filter(b -> b.contains(containing)).collect(Collectors.toList());
  }

  /** @return the expansions the engine offers for the text, joined by spaces */
  static String expand(String text) throws Exception {
    return EngineWrapper.getEngine().expand(text).stream().map(r -> r.getText())
        .collect(Collectors.joining(" "));
  }
}
