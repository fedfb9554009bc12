package com.evvemex.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.WebDriverWait;
import robot.RobotStandIn;

/** The pages' jobs in headless Chromium: pages from UiServer, the robot from the stand-in, all on loopback. */
class PagesTest {
    private static HttpServer ui;
    private RobotStandIn robot;
    private WebDriver browser;
    private WebDriverWait wait;

    @BeforeAll
    static void startServer() throws Exception {
        ui = UiServer.start(0);
    }

    @AfterAll
    static void stopServer() {
        ui.stop(0);
    }

    @BeforeEach
    void start() throws Exception {
        // Both ports are 0, so every test gets free ports and an empty received log.
        robot = RobotStandIn.start(0, 0);
        ChromeOptions options = new ChromeOptions().setBinary("/usr/bin/chromium");
        options.addArguments("--headless=new", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
                "--disable-background-networking", "--disable-component-update", "--disable-sync", "--window-size=1280,800");
        ChromeDriverService service = new ChromeDriverService.Builder().usingDriverExecutable(new File("/usr/bin/chromedriver")).build();
        browser = new ChromeDriver(service, options);
        // Each until call waits at most 10 seconds before failing.
        wait = new WebDriverWait(browser, Duration.ofSeconds(10));
    }

    @AfterEach
    void stop() throws Exception {
        browser.quit();
        robot.stop();
    }

    private void open(String page, int robotPort, int wsPort) {
        browser.get("http://127.0.0.1:" + ui.getAddress().getPort() + page + "?robot=127.0.0.1:" + robotPort
                + "&ws=ws://127.0.0.1:" + wsPort + "/");
    }

    private WebElement el(String css) {
        return browser.findElement(By.cssSelector(css));
    }

    private WebElement mode(int i) {
        // Indexes the buttons under #modes in document order; the tests use indexes 1, 2 and 3.
        return browser.findElements(By.cssSelector("#modes button")).get(i);
    }

    private void until(String what, BooleanSupplier ok) {
        // Polls the condition until it holds or the timeout passes; the message names the awaited
        // state in the failure.
        wait.withMessage(what).until(d -> ok.getAsBoolean());
    }

    /** The robot starts limp: the controller shows STAND UP above everything until it is tapped. */
    private void standUp() {
        until("STAND UP screen", () -> el("#limp").isDisplayed());
        el("#standb").click();
        until("STAND UP cleared", () -> !el("#limp").isDisplayed());
    }

    private static boolean lit(WebElement e) {
        // An element counts as lit when its class attribute contains the text "on".
        return e.getAttribute("class").contains("on");
    }

    @Test
    void controllerWithoutRobotRunsInDemoMode() throws Exception {
        int closed;
        // Binding a free port and closing the socket at once leaves a port with nothing listening,
        // so the page's robot and WebSocket connections fail and it falls back to demo mode.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        open("/", closed, closed);
        until("demo bar", () -> el("#demo").isDisplayed());

        mode(2).click();
        assertEquals("STREET", mode(2).getText());
        assertTrue(lit(mode(2)));
        assertFalse(lit(mode(1)));
        el("#ovg [data-close]").click();

        el("#bA").click();
        // In demo mode, button A shows what it would do in the toast.
        assertEquals("DEMO: A = jab l", el("#toast").getText());

        el("#mv").click();
        String moves = el("#ovm").getText();
        assertTrue(moves.contains("CLASSIC") && moves.contains("MOCAP") && moves.contains("macarena"), moves);
    }

    @Test
    void controllerDrivesTheRobotLive() {
        open("/", robot.httpPort(), robot.wsPort());
        until("green dot", () -> lit(el("#dot")));

        standUp();

        mode(3).click();
        until("BLITZ lit back", () -> lit(mode(3)));
        assertTrue(robot.received.contains("c game blitz"));

        el("#mv").click();
        String moves = el("#ovm").getText();
        assertTrue(moves.contains("PARTY") && moves.contains("moonwalk") && !moves.contains("CLASSIC"), moves);
        // A second click closes the list so that it can be reopened after the injection below.
        el("#mv").click();

        // a move list line as the robot sends it; the name is shown and sent as it came
        ((JavascriptExecutor) browser).executeScript("moves(arguments[0])", "m say_\"hi\":FUN:0");
        el("#mv").click();
        // Picks the first button in the block that follows the FUN heading.
        WebElement say = browser.findElement(By.xpath("//div[@id='ovm']/h3[.='FUN']/following-sibling::div[1]/button"));
        // The label shows the underscore as a space and keeps the quotes.
        assertEquals("say \"hi\"", say.getText());
        say.click();
        // The command carries the name exactly as it came, with underscore and quotes.
        until("move sent", () -> robot.received.contains("c act say_\"hi\""));

        el("#stopb").click();
        until("STOP received", () -> robot.received.contains("c stop"));
        List<String> received = robot.received;
        // standUp sent "c stand" earlier, so it must sit before "c stop" in the log.
        assertTrue(received.indexOf("c stand") < received.indexOf("c stop"));
    }

    @Test
    void classicControllerShowsTheRobotAndItsReplies() {
        open("/", robot.httpPort(), robot.wsPort());
        standUp();
        el("#hb").click();
        // The #hb then #clb clicks lead to the classic page, which keeps the same robot parameter.
        el("#clb").click();

        until("classic page", () -> browser.getCurrentUrl().contains("/classic.html?robot=127.0.0.1:" + robot.httpPort()));
        until("battery", () -> el("#bat").getText().equals("87% 7.9V"));
        el("#cl").sendKeys("servo knee_l 12", Keys.ENTER);
        until("reply", () -> el("#cr").getText().equals("received servo knee_l 12"));
        assertTrue(robot.received.contains("c servo knee_l 12"));
    }
}
