package pl.lorlatro.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RoadbookFilenameTest {
  @Test
  public void sanitizeFilenameCleansStripsLeadingDotsKeepsTheTailAndFallsBack() {
    assertEquals("Łódź_trasa_2.pdf", RoadbookDevicePlugin.sanitizeFilename("Łódź trasa/2.pdf"));
    assertEquals("report.pdf", RoadbookDevicePlugin.sanitizeFilename("..report.pdf"));
    String tail = "x".repeat(116) + ".pdf";
    assertEquals(tail, RoadbookDevicePlugin.sanitizeFilename("y".repeat(10) + tail));
    assertEquals("gogpx-roadbook.pdf", RoadbookDevicePlugin.sanitizeFilename("..."));
    assertEquals("gogpx-roadbook.pdf", RoadbookDevicePlugin.sanitizeFilename(null));
  }
}
