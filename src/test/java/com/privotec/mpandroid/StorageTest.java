/*
 * checks the game's storage and support services, each taken from the DI root injector, mostly
 * after a game start. Key values are read back at once and reach the shared preferences later.
 * User data goes to a JSON file, and repository lookups prefer the language folder and copy assets
 * into the bundle. Notifications reach only observers that are still registered, and remote
 * resources come from a local HttpServer. The default locale is process-wide, so tearDown puts it
 * back to US and rereads i18n after the tests that change it.
 */
package com.privotec.mpandroid;

import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.JsonService;
import com.privotec.mobile.acs.services.KeyValueStorage;
import com.privotec.mobile.acs.services.LanguageService;
import com.privotec.mobile.acs.services.NotificationService;
import com.privotec.mobile.acs.services.RepositoryService;
import com.privotec.mobile.acs.services.S3Service;
import com.privotec.mobile.acs.services.UserDataService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.I18nService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Observer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private static final String S3 = "S3ServiceWrapperJni.notifyWrapper(";

    private Launch game;
    private HttpServer server;

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop(0);
        }
        if (game != null) {
            game.stop();
        }
        Locale.setDefault(Locale.US);
        // the i18n service keeps its language until it is initialised again
        DI.getRootInjector().getInstance(I18nService.class).internalInit();
    }

    private <T> T service(Class<T> type) {
        return DI.getRootInjector().getInstance(type);
    }

    @Test
    public void aWrittenKeyReadsBackAndSurvivesARestartOfTheActivity() {
        game = Launch.start();
        KeyValueStorage storage = service(KeyValueStorage.class);
        // the read and hasKey see the value at once
        storage.writeKeyValue("best", "42");
        assertEquals("42", storage.readKeyValue("best"));
        assertTrue(storage.hasKey("best"));

        game.stop();
        // a new activity on a new start; the stored value must come back through it
        game = Launch.start();
        MainActivity activity = game.controller.get();
        // the preferences file is named after the package; the write may reach it later, so it is
        // polled for up to 3 s
        assertTrue(game.runUntil(() -> activity.getSharedPreferences(activity.getPackageName(), 0).contains("best"), 3000));
        assertEquals("42", service(KeyValueStorage.class).readKeyValue("best"));
    }

    @Test
    public void aKeyDeletedBeforeItIsWrittenStaysDeleted() {
        game = Launch.start();
        KeyValueStorage storage = service(KeyValueStorage.class);
        storage.writeKeyValue("best", "42");
        // deleted before the delayed write: the read is null at once, and after 1.5 s the
        // preferences still lack the key
        storage.deleteKeyValue("best");
        assertNull(storage.readKeyValue("best"));
        game.run(1500);
        MainActivity activity = game.controller.get();
        assertFalse(activity.getSharedPreferences(activity.getPackageName(), 0).contains("best"));
    }

    @Test
    public void userDataIsSavedAndLoadedAgain() throws Exception {
        game = Launch.start();
        UserDataService userData = service(UserDataService.class);
        // level and the settings sound are saved; the remove and the new sound come after the save
        userData.put("level", "3");
        userData.put("sound", "off", "settings");
        userData.save();
        userData.remove("level");
        userData.put("sound", "on", "settings");

        // rereads the saved file and drops the unsaved changes, so level is 3 and sound off again
        userData.internalInit();
        assertEquals("3", userData.get("level"));
        assertEquals("off", userData.get("sound", "settings"));

        // a save that was cut off left the file empty
        File file = new File(service(ApplicationService.class).getPrivateDir("privateDir"), "userData.json");
        FileUtils.writeStringToFile(file, "", "UTF-8");
        // an empty file still loads, and a save and load after it work as usual
        userData.internalInit();
        userData.put("level", "4");
        userData.save();
        userData.internalInit();
        assertEquals("4", userData.get("level"));

        JsonService json = service(JsonService.class);
        Date afternoon = new GregorianCalendar(2026, Calendar.MARCH, 1, 15, 30).getTime();
        // a Date round-trips through the JSON service unchanged
        assertEquals(afternoon, json.fromJson(json.toJson(afternoon), Date.class));
    }

    @Test
    public void filesResolveInTheLanguageFolderFirstAndAssetsAreCopiedToTheBundle() throws Exception {
        game = Launch.start();
        // Java's code for Hebrew, which the repository looks up under language/he
        Locale.setDefault(new Locale("iw"));
        service(I18nService.class).internalInit();
        RepositoryService repository = service(RepositoryService.class).init(null); // as a new process does
        File repositoryHome = new File(service(ApplicationService.class).getExternalFilesDir(), "repository");
        FileUtils.writeStringToFile(new File(repositoryHome, "title.txt"), "title", "UTF-8");
        // with no language copy the root file is resolved; once language/he/title.txt exists it
        // wins
        assertEquals(new File(repositoryHome, "title.txt").getAbsolutePath(), repository.resolveFilename("title.txt"));
        FileUtils.writeStringToFile(new File(repositoryHome, "language/he/title.txt"), "כותרת", "UTF-8");
        assertEquals(new File(repositoryHome, "language/he/title.txt").getAbsolutePath(), repository.resolveFilename("title.txt"));

        // a file only in the assets is copied to bundle under the external files dir, and the
        // copy's path is returned
        String level = repository.resolveFilename("gld/levels.json");
        assertEquals(new File(service(ApplicationService.class).getExternalFilesDir(), "bundle/gld/levels.json").getAbsolutePath(), level);
        // getFileContent reads the same text as the copy
        assertEquals(repository.getFileContent("gld/levels.json"), FileUtils.readFileToString(new File(level), "UTF-8"));
        assertEquals("com.privotec.mpandroid", repository.getBundleID());
    }

    @Test
    public void i18nChoosesASupportedLanguageOrEnglish() {
        game = Launch.start();
        I18nService i18n = service(I18nService.class);
        Locale.setDefault(new Locale("iw"));
        i18n.internalInit();
        // iw maps to he, which is supported; French falls back to English
        assertEquals("he", service(LanguageService.class).getPreferredLanguage(false));
        Locale.setDefault(Locale.FRANCE);
        i18n.internalInit();
        assertEquals("en", i18n.currentLanguage());
    }

    @Test
    public void observersHearTheNotificationsTheyAddedThemselvesFor() {
        // no game start here; the notification service is used alone
        NotificationService notifications = service(NotificationService.class);
        List<String> heard = new ArrayList<String>();
        // records name=object for each notification it hears
        Observer observer = (o, arg) -> heard.add(((NotificationService.Notification) arg).name + "=" + ((NotificationService.Notification) arg).object);
        notifications.addObserver(observer, "purchased");
        notifications.postNotification("purchased", "removeads");
        notifications.postNotification("refunded");
        notifications.removeObserver(observer, "purchased");
        notifications.postNotification("purchased");
        // only the post made while the observer was registered is heard: refunded has no observer,
        // and the last post comes after the removal
        assertEquals("[purchased=removeads]", heard.toString());
    }

    @Test
    public void remoteResourcesAreSavedOrReportedMissingOrUnreachable() throws Exception {
        // the port the S3 service is expected to reach; only /levels/2.json gets 200 and the JSON,
        // all else 404 with no body (-1 length)
        server = HttpServer.create(new InetSocketAddress("localhost", 18500), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"level\":2}".getBytes("UTF-8");
            boolean found = exchange.getRequestURI().getPath().equals("/levels/2.json");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        game = Launch.start();
        S3Service s3 = service(S3Service.class);
        File file = new File(service(ApplicationService.class).getExternalFilesDir(), "downloads/2.json");

        s3.loadRemoteResource("levels/2.json", file.getPath());
        // S3 calls end with the result kind and the key; offset 0 is enough because each key
        // differs
        assertTrue(game.received(), game.runUntil(S3 + "fileLoaded, levels/2.json)", 0, 5000));
        assertEquals("{\"level\":2}", FileUtils.readFileToString(file, "UTF-8"));

        s3.loadRemoteResource("levels/3.json", new File(file.getParent(), "3.json").getPath());
        assertTrue(game.received(), game.runUntil(S3 + "fileDoesntExist, levels/3.json)", 0, 5000));
        // a 404 writes no file
        assertTrue(!new File(file.getParent(), "3.json").exists());

        server.stop(0);
        // nulled so tearDown does not stop it again; the next load finds nothing listening
        server = null;
        s3.loadRemoteResource("levels/4.json", new File(file.getParent(), "4.json").getPath());
        assertTrue(game.received(), game.runUntil(S3 + "fileNotReachable, levels/4.json)", 0, 5000));
    }
}
