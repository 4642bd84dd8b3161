/*
 * Replays a script of service intents against the app under Robolectric and prints, after each
 * intent, the local broadcasts that intent caused, so a run's behaviour can be read as text. Host
 * delivers each intent along with the service intents it starts, then settles background work
 * before the new broadcasts are printed.
 */
package com.brivoro.OSTDramaLoveO2OMP3Collection;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeSet;

/**
 * Starts the app under Robolectric: reads intents from the file that the
 * system property "intents" names, one a line (service class, action, then
 * extras as NAME=VALUE), hands each to its service as Android would, and
 * prints every local broadcast the app sends. Run it as
 * {@code mvn -q test -Dtest=AppRun -Dintents=FILE}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        Host h = new Host();
        // Index into Host's broadcast list of the first broadcast not yet printed, so each
        // intent's output shows only what that intent caused.
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("intents")))) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            // A line with only a class name gets a null action.
            Intent intent = new Intent(words.length > 1 ? words[1] : null);
            // A class name without a dot is taken as a class in this test's package.
            intent.setClassName(h.context, words[0].contains(".") ? words[0]
                    : AppRun.class.getPackage().getName() + "." + words[0]);
            for (int i = 2; i < words.length; i++) {
                // Every extra must contain '='; its name is used as written, without the prefix
                // that Host.intent adds.
                String name = words[i].substring(0, words[i].indexOf('='));
                String value = words[i].substring(name.length() + 1);
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(name, Boolean.parseBoolean(value));
                } else if (value.startsWith("@array/")) {
                    intent.putExtra(name, h.context.getResources().getIdentifier(
                            value.substring(7), "array", h.context.getPackageName()));
                } else if (value.matches("-?\\d+L")) {
                    intent.putExtra(name, Long.parseLong(value.substring(0, value.length() - 1)));
                } else {
                    intent.putExtra(name, value);
                }
            }
            System.out.println("> " + line.trim());
            h.start(intent);
            h.settle();
            for (; printed < h.broadcasts.size(); printed++) {
                Intent b = h.broadcasts.get(printed);
                StringBuilder out = new StringBuilder(b.getAction());
                Bundle extras = b.getExtras();
                // Keys are sorted so the printed line is the same from run to run.
                for (String key : extras == null ? new TreeSet<String>() : new TreeSet<>(extras.keySet())) {
                    out.append(' ').append(key).append('=').append(extras.get(key));
                }
                System.out.println(out);
            }
        }
    }
}
