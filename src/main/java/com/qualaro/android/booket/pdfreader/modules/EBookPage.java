/*
 * Holds one parsed page: its metadata, image sources, layout elements, search hits and
 * annotations. fromJson builds it with Gson, turning each element whose type field is "paragraph"
 * into a Paragraph. fillData then runs once to derive the flat paragraph and word lists from
 * elements, which the annotation checks and word lookups index into.
 */
package com.qualaro.android.booket.pdfreader.modules;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EBookPage implements Serializable {

    public String token;
    public String updated_at;
    public String created_at;
    public boolean is_hidden;
    public PageInfo info;
    public EBookPageImage image;

    public List<Element> elements = new ArrayList<>();
    public List<Word> words = new ArrayList<>();
    public List<Paragraph> paragraphs = new ArrayList<>();

    public List<Word> hits = new ArrayList<>();
    public int total_hits;

    public int index;
    public int count;
    public List<Annotation> annotations = new ArrayList<>();

    /**
     * Appends rather than replaces, so a second call adds every paragraph and word again; elements
     * of other types are skipped, and each paragraph's words list must not be null.
     */
    public void fillData() {

                for (int i = 0; i < elements.size(); i++) {
                    if(elements.get(i) instanceof Paragraph){
                        paragraphs.add((Paragraph) elements.get(i));
                    }
                }

                for (int i = 0; i < paragraphs.size(); i++) {
                    Paragraph paragraph = paragraphs.get(i);
                    for (int j = 0; j < paragraph.words.size(); j++) {
                        words.add(paragraph.words.get(j));
                    }
                }
    }

    /**
     * Any parse failure, including malformed JSON, yields a new empty page instead of an
     * exception.
     */
    public static EBookPage fromJson(String fullPageJson) {
        try {

            RuntimeTypeAdapterFactory<Element> elementFactory = RuntimeTypeAdapterFactory
                    .of(Element.class, "type")
                    .registerSubtype(Paragraph.class, "paragraph");

            Gson gson = new GsonBuilder().registerTypeAdapterFactory(elementFactory).create();
            EBookPage page = gson.fromJson(fullPageJson, EBookPage.class);
            if (new JSONObject(fullPageJson).has("element")) {
                JSONArray elementsJson = new JSONObject(fullPageJson).getJSONArray("elements");
                // The TypeToken keeps the generic List<Element> type at runtime, so the subtype
                // factory applies to each list item.
                Type listType = new TypeToken<List<Element>>() {}.getType();
                page.elements = gson.fromJson(elementsJson.toString(), listType);
            }

            return page;
        } catch (Exception e) {
            return new EBookPage();
        }
    }
}
