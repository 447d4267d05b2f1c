/*
 * Stand-in for com.sebuilder.interpreter.steptype.SaveScreenshot of se-interpreter (the Selenium Builder script interpreter, never
 * published to a registry). Saves a PNG screenshot of the browser to the step's "file".
 * Needs org.seleniumhq.selenium:selenium-remote-driver (2.53.x) and org.json:json on the stubs class path.
 */
package com.sebuilder.interpreter.steptype;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.Augmenter;

import com.sebuilder.interpreter.StepType;
import com.sebuilder.interpreter.TestRun;

public class SaveScreenshot implements StepType {
    public boolean run(TestRun ctx) {
        try {
            byte[] png = (byte[]) getScreenShot(ctx.driver(), OutputType.BYTES);
            Files.write(new File(ctx.string("file")).toPath(), png);
            return true;
        } catch (IOException | ReflectiveOperationException e) {
            ctx.log().warning("Cannot save the screenshot: " + e);
            return false;
        }
    }

    /** The screenshot in the asked form (BASE64 string, BYTES or FILE). */
    public static Object getScreenShot(WebDriver driver, OutputType<?> type)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        WebDriver d = driver instanceof TakesScreenshot ? driver : new Augmenter().augment(driver);
        return ((TakesScreenshot) d).getScreenshotAs(type);
    }
}
