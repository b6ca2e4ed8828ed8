/*
 * Checks how roadbook PDF names are cleaned: spaces and slashes become underscores while Polish
 * letters stay, leading dots go, an over-long name keeps its end, and null or an all-dots name
 * share one fallback.
 */
package pl.lorlatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoadbookFilenameTest {
  @Test
  public void sanitizeFilenameCleansStripsLeadingDotsKeepsTheTailAndFallsBack() {
    assertEquals("Łódź_trasa_2.pdf", RoadbookDevicePlugin.sanitizeFilename("Łódź trasa/2.pdf"));
    assertEquals("report.pdf", RoadbookDevicePlugin.sanitizeFilename("..report.pdf"));
    // 116 letters plus ".pdf" make a 120-character tail, so with ten letters in front the expected
    // result cuts exactly those ten.
    String tail = "x".repeat(116) + ".pdf";
    assertEquals(tail, RoadbookDevicePlugin.sanitizeFilename("y".repeat(10) + tail));
    String fallback = RoadbookDevicePlugin.sanitizeFilename(null);
    assertTrue(fallback, fallback.endsWith("-roadbook.pdf"));
    assertEquals(fallback, RoadbookDevicePlugin.sanitizeFilename("..."));
  }
}
