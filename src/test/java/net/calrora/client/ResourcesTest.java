/*
 * Checks the program's resources against its source text: every FXML view loads and fills its
 * controller, every file read from the start folder exists, and every literal string key is in the
 * English bundle. setUp signs in through Rig, takes ClientSingleton's bundle, and reads every
 * .java file under src/main/java into sources, keyed by dotted class name. The tests then find
 * resource paths, field names and keys in that text with regular expressions. They therefore see
 * only paths, ids and keys the code writes as string literals.
 */
package net.calrora.client;

import static org.junit.jupiter.api.Assertions.*;
import java.lang.reflect.Field;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.Rig;

/** The views and strings the program loads from its resources. */
class ResourcesTest {

    /**
     * This path is relative to the working directory, so the tests must run from the project root.
     */
    private static final Path JAVA = Paths.get("src/main/java");
    private static final Map<String, String> sources = new LinkedHashMap<>(); // class name -> source
    private static ResourceBundle bundle;

    @BeforeAll
    static void setUp() throws Exception {
        Rig.init();
        Rig.startFx();
        // the main view and the menu are loaded once signed in
        Rig.signInSingleton(Rig.server(), "alice", "alice123");
        bundle = ClientSingleton.getInstance().getResourceBundle();
        try (Stream<Path> files = Files.walk(JAVA)) {
            for (Path p : files.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList()))
                sources.put(JAVA.relativize(p).toString().replace(".java", "").replace('/', '.'), Files.readString(p));
        }
    }

    /**
     * Returns group 1 of every match, deduplicated and sorted, and an empty set when nothing
     * matches.
     */
    private static Set<String> matches(String regex, String text) {
        Set<String> found = new TreeSet<>();
        for (Matcher m = Pattern.compile(regex).matcher(text); m.find(); )
            found.add(m.group(1));
        return found;
    }

    /**
     * Files naming their controller are loaded as they are; a file whose owner (the class naming
     * its path) calls setController(this) gets an instance of it, made without its constructor,
     * which opens windows; the others are loaded bare. Then the @FXML fields a controller does
     * not fill itself must be filled, and the owner's getNamespace() lookups must find their nodes.
     */
    @Test
    void everyViewLoadsWithItsController() throws Exception {
        List<String> failures = new ArrayList<>();
        Map<Class<?>, Object> controllers = new LinkedHashMap<>();
        Map<Class<?>, Set<String>> ids = new LinkedHashMap<>();
        List<Path> views;
        try (Stream<Path> files = Files.walk(Paths.get("src/main/resources/fxml"))) {
            views = files.filter(p -> p.toString().endsWith(".fxml")).sorted().collect(Collectors.toList());
        }
        // The lower bound stops the test from passing with nothing checked if the walk finds no
        // views.
        assertTrue(views.size() >= 30, "views found: " + views.size());
        for (Path view : views) {
            String res = "/" + Paths.get("src/main/resources").relativize(view);
            // The owner is the first class whose source holds the resource path in double quotes,
            // exactly as it is given to the loader.
            Optional<String> owner = sources.keySet().stream().filter(c -> sources.get(c).contains("\"" + res + "\"")).findFirst();
            if (owner.isEmpty()) {
                failures.add(res + ": no class loads it");
                continue;
            }
            boolean named = Files.readString(view).contains("fx:controller");
            Class<?> ownerClass = Class.forName(owner.get());
            // Views with the same owner share one allocated instance through computeIfAbsent, so
            // fields filled by any of them are checked on one object.
            Object given = !named && sources.get(owner.get()).contains("setController(this)")
                    ? controllers.computeIfAbsent(ownerClass, c -> { try { return Rig.allocate(c); } catch (Exception e) { throw new IllegalStateException(e); } })
                    : null;
            CompletableFuture<Void> done = new CompletableFuture<>();
            // Loading runs on the FX thread because FXMLLoader builds controls there. The test
            // thread waits on done, so views load one at a time and controllers and ids are never
            // touched by two threads at once.
            Platform.runLater(() -> {
                try {
                    FXMLLoader loader = new FXMLLoader(UserClient.class.getResource(res), bundle);
                    loader.setController(given);
                    loader.load();
                    Object controller = loader.getController();
                    if (named)
                        controllers.put(controller.getClass(), controller);
                    // Ids are filed under the class whose source is later searched for
                    // getNamespace lookups: the named controller, or the owner for the other
                    // views.
                    ids.computeIfAbsent(named ? controller.getClass() : ownerClass, c -> new HashSet<>()).addAll(loader.getNamespace().keySet());
                    done.complete(null);
                } catch (Throwable t) {
                    done.completeExceptionally(t);
                }
            });
            try {
                done.get(20, TimeUnit.SECONDS);
            } catch (Exception e) {
                // The innermost cause is reported instead of the ExecutionException or loader
                // exception wrapping it.
                Throwable t = e;
                while (t.getCause() != null)
                    t = t.getCause();
                failures.add(res + ": " + t);
            }
        }
        for (Map.Entry<Class<?>, Object> e : controllers.entrySet()) {
            String source = sources.getOrDefault(e.getKey().getName(), "");
            for (Field f : e.getKey().getDeclaredFields()) {
                // fields the class assigns itself (the loaded root, nodes it builds) need no fx:id
                if (f.isAnnotationPresent(FXML.class) && !Pattern.compile("\\b" + f.getName() + "\\s*=[^=]").matcher(source).find()) {
                    f.setAccessible(true);
                    if (f.get(e.getValue()) == null)
                        failures.add(e.getKey().getSimpleName() + "." + f.getName() + ": no node for this @FXML field");
                }
            }
        }
        ids.forEach((type, found) -> {
            // Only literal ids in getNamespace().get("...") calls are found. An id counts as
            // present if any view loaded for that class declared it.
            for (String id : matches("getNamespace\\(\\)\\s*\\.get\\(\\s*\"([^\"]+)\"", sources.getOrDefault(type.getName(), "")))
                if (!found.contains(id))
                    failures.add(type.getSimpleName() + " looks up fx:id " + id + ", which its views lack");
        });
        assertEquals(List.of(), failures);
    }

    /** Files the code reads under the folder the program starts in, there when it starts as the README says (project root). */
    @Test
    void filesReadFromTheStartFolderAreThere() {
        Set<String> files = new TreeSet<>();
        // Matches System.getProperty("user.dir") + "/name" with a literal name; the name is then
        // checked relative to the test's working directory.
        sources.values().forEach(text -> files.addAll(matches("getProperty\\(\"user\\.dir\"\\)\\s*\\+\\s*\"/([^\"]+)\"", text)));
        // At least two matches are required, so a pattern that finds nothing cannot pass.
        assertTrue(files.size() >= 2, "files found: " + files);
        assertEquals(List.of(), files.stream().filter(f -> !Files.isRegularFile(Paths.get(f))).collect(Collectors.toList()));
    }

    /** Keys given literally to ClientSingleton.getString or to a resource bundle, and the state names. */
    @Test
    void everyStringKeyTheCodeReadsIsInTheBundle() {
        Set<String> keys = new TreeSet<>();
        sources.forEach((type, text) -> {
            // Matches calls on getInstance(), getResourceBundle() or a variable named resources,
            // resourceBundle or bundle that take one literal key and nothing else.
            keys.addAll(matches("(?:getInstance\\(\\)|resources|resourceBundle|bundle|getResourceBundle\\(\\))\\s*\\.\\s*getString\\(\\s*\"([^\"]+)\"\\s*\\)", text));
            if (type.endsWith(".ClientSingleton"))
                keys.addAll(matches("(?<![.\\w])getString\\(\\s*\"([^\"]+)\"\\s*\\)", text));
        });
        // The lower bound shows that the patterns still find the code's keys.
        assertTrue(keys.size() > 250, "keys found: " + keys.size());
        // Asks for state names from -1 to 9; a null name is skipped instead of failing the test.
        for (int state = -1; state <= 9; state++)
            Optional.ofNullable(ClientSingleton.getInstance().getStateString(state)).ifPresent(keys::add);
        assertEquals(List.of(), keys.stream().filter(k -> !bundle.containsKey(k)).collect(Collectors.toList()));
    }
}
