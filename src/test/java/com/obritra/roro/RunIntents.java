/*
 * Replays a command file against the app under Robolectric, with the file's path taken from the
 * intents system property. Each non-blank line not starting with # is echoed with "> ", split on
 * whitespace and sent to start, stop, push or grid. Starts and stops go through one AndroidHost,
 * whose onBroadcast override prints each broadcast with "< ". The output thus interleaves each
 * command with what it caused.
 */
package com.obritra.roro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the services as Android would, from the commands in a file, and prints what they
 * broadcast to their clients: mvn -q test -Dtest=RunIntents -Dintents=FILE. One command a line:
 *
 *   start SERVICE [ACTION] [--es|--ez|--ei|--el KEY VALUE]...   (an --ei value @pkg:type/name is a resource id)
 *   stop SERVICE
 *   push HOST_FILE APP_FILE     (copies a file, beside FILE unless absolute, into the app's files folder)
 *   grid QUALIFIERS DEFAULT_SPAN_COUNT                          (shows ColumnGridLayoutManager at work)
 */
@RunWith(RobolectricTestRunner.class)
public class RunIntents {

    @Test
    public void run() throws Exception {
        // Extras are sorted by key through a TreeSet, so the printed lines are in the same order
        // from run to run.
        AndroidHost host = new AndroidHost() {
            @Override
            void onBroadcast(Intent intent) {
                StringBuilder text = new StringBuilder("< " + intent.getAction());
                Bundle extras = intent.getExtras();
                if (extras != null)
                    for (String key : new TreeSet<>(extras.keySet()))
                        text.append(' ').append(key).append('=').append(extras.get(key));
                System.out.println(text);
            }
        };
        // Without -Dintents the property is null, and Paths.get throws before any command runs.
        Path file = Paths.get(System.getProperty("intents"));
        for (String line : Files.readAllLines(file)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            // Splitting on whitespace means a value cannot contain spaces; each word is one token.
            String[] words = line.split("\\s+");
            if (words[0].equals("start"))
                host.start(intent(host.app, words));
            else if (words[0].equals("stop"))
                host.stop(serviceClass(words[1]));
            else if (words[0].equals("push"))
                Files.copy(file.resolveSibling(words[1]), new File(host.app.getFilesDir(), words[2]).toPath(), StandardCopyOption.REPLACE_EXISTING);
            else if (words[0].equals("grid"))
                grid(words[1], Integer.parseInt(words[2]));
            else
                throw new IllegalArgumentException("Unknown command: " + line);
        }
    }

    private static Class<? extends Service> serviceClass(String name) throws ClassNotFoundException {
        // Names are simple class names in com.obritra.roro. A class that is not a Service fails in
        // asSubclass with ClassCastException.
        return Class.forName("com.obritra.roro." + name).asSubclass(Service.class);
    }

    private static Intent intent(Context context, String[] words) throws ClassNotFoundException {
        Intent intent = new Intent(context, serviceClass(words[1]));
        int i = 2;
        // The action is optional: the third word counts as the action only when it is not a flag.
        // For example, "start PlaylistManager --es k v" sets no action.
        if (i < words.length && !words[i].startsWith("--"))
            intent.setAction(words[i++]);
        // Extras come in triples of flag, key and value. A trailing incomplete triple makes
        // words[i + 1] or words[i + 2] throw ArrayIndexOutOfBoundsException.
        for (; i < words.length; i += 3) {
            String key = words[i + 1];
            String value = words[i + 2];
            if (words[i].equals("--es"))
                intent.putExtra(key, value);
            else if (words[i].equals("--ez"))
                intent.putExtra(key, Boolean.parseBoolean(value));
            else if (words[i].equals("--ei"))
                intent.putExtra(key, value.startsWith("@")
                        ? context.getResources().getIdentifier(value.substring(1), null, context.getPackageName())
                        : Integer.parseInt(value));
            else if (words[i].equals("--el"))
                intent.putExtra(key, Long.parseLong(value));
            else
                throw new IllegalArgumentException("Unknown extra type: " + words[i]);
        }
        return intent;
    }

    private static void grid(String qualifiers, int defaultSpanCount) {
        // Set before the Activity is built, so the Activity starts with this configuration.
        RuntimeEnvironment.setQualifiers(qualifiers);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, defaultSpanCount);
        view.setLayoutManager(manager);
        // Unlike laidOutRecyclerView in the grid test, the manager is attached before the view has
        // a window. It starts at width zero, and the layout run by the idle sets the span.
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("< grid width " + view.getWidth() + ", span count " + manager.getSpanCount());
    }
}
