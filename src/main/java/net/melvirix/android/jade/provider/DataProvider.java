/*
 * Parses the asset once into static state, so load must run before any getter. Modules are kept as
 * raw JSON and bound to a class on every request.
 */
package net.melvirix.android.jade.provider;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.melvirix.android.jade.models.Module;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.QRCodeHuntLevelModule;
import net.melvirix.android.jade.models.modules.QRCodeHuntModule;

/**
 * Scenarios, their modules and the resources they name, read from assets/data.json.
 */
public class DataProvider {

   private static class Data {
      /**
       * Linked, so scenarios keep file order and the first scenario is the first in the file.
       */
      LinkedHashMap<String, List<JsonObject>> scenarios;
      Map<String, Resource> resources;
   }

   private static final Gson sGson = new Gson();
   private static Data sData;

   public static void load(Context context) {
      // Later calls reuse the data already read.
      if(sData != null) {
         return;
      }
      try(Reader reader = new InputStreamReader(context.getAssets().open("data.json"), "UTF-8")) {
         sData = sGson.fromJson(reader, Data.class);
      } catch(IOException e) {
         // Rethrown unchecked, so a missing or unreadable asset fails at load time.
         throw new IllegalStateException("Unable to read the scenarios", e);
      }
   }

   /** The first scenario when id is null. */
   public static String getScenarioId(String id) {
      return id != null ? id : sData.scenarios.keySet().iterator().next();
   }

   /** Fresh copies, so a module's score and settings start anew each time it is shown. */
   public static List<Module> getModules(String scenarioId) {
      List<Module> modules = new ArrayList<>();
      for(JsonObject json : sData.scenarios.get(scenarioId)) {
         // "qrcode_hunt_level" selects the level class; every other type becomes a plain
         // QRCodeHuntModule.
         Class<? extends Module> type = "qrcode_hunt_level".equals(json.get("type").getAsString()) ? QRCodeHuntLevelModule.class : QRCodeHuntModule.class;
         modules.add(sGson.fromJson(json, type));
      }
      return modules;
   }

   public static Module getModule(String scenarioId, String moduleId) {
      for(Module module : getModules(scenarioId)) {
         // Parses the whole scenario on each call; returns the first module with this id, or null
         // when none matches.
         if(module.id.equals(moduleId)) {
            return module;
         }
      }
      return null;
   }

   public static Resource getResource(String id) {
      // Null for an unknown id.
      return sData.resources.get(id);
   }
}
