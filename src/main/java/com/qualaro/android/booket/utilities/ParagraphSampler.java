/*
 * Makes placeholder Post lists in which each post's text, like count, liked flag and token all
 * come from one random index into a fixed catalogue.
 */
package com.qualaro.android.booket.utilities;

import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.paragraph.model.Post;

import java.util.ArrayList;
import java.util.List;

public class ParagraphSampler {
    /**
     * Builds count posts drawn at random from five string resources; sampleSize is not
     * read. Zero or a negative count gives an empty list.
     */
    public static List<Post> generateParagraphs(int count, int sampleSize) {
        List<String> catalogue = new ArrayList<>();
        List<Post> result = new ArrayList<>();

        catalogue.add(MainApplication.appContext.getString(R.string.policy_text));
        catalogue.add(MainApplication.appContext.getString(R.string.discount_text));
        catalogue.add(MainApplication.appContext.getString(R.string.library_hint));
        catalogue.add(MainApplication.appContext.getString(R.string.library_offline_file_invalidated_warning));
        catalogue.add(MainApplication.appContext.getString(R.string.library_time_changed_warning));

        // Math.random returns a value in [0,1). Multiplied by 5 it lies in [0,5), and the cast
        // truncates it to an index from 0 to 4. For example 0.73 gives 3.65, then 3, so
        // catalogue.get never goes out of range.
        for (int i=0;i<count;i++) {
            double rand = Math.random();
            rand*=5;
            int index=(int)rand;
            Post p=new Post();
            // Every post gets the current account as its author.
            p.author = AppDataManager.getInstance().getAccount();
            p.body = catalogue.get(index);
            // This is 11 times the index, so index 3 gives 33 likes and index 0 gives none.
            p.likeCount = 10*index+index;
            p.liked = index==3;
            // Posts that draw the same catalogue entry share the same token.
            p.postToken = "token"+index;
            p.commentCount = 2;

            result.add(p);
        }

        return result;
    }
}
