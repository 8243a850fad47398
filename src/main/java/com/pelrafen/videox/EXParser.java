/*
 * Scrapes pages from the site at App.EXHOST into EXItem objects and string maps by searching raw
 * HTML for fixed markers and cutting substrings at fixed offsets. Every page fetch except search
 * hints goes through readFromServer, which joins the body into one line. Listing methods split a
 * page into table cells and fill one item per cell. The detail method parses a single page into an
 * item with its playlist and file rows. Results also go into shared state on the App singleton
 * (responses, searchparams) and the static noaccess flag, and some steps notify the UI through the
 * app's handler.
 */
package com.pelrafen.videox;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

class EXParser {
     /**
      * Static, so it is shared by every parser instance. Only getVideoParitions writes it, and it
      * is true only after a fetched page held none of the known section tables.
      */
     public static boolean noaccess = false;

    /**
     * Before each request this calls syncWithServer on the app's tm. Any network or stream failure
     * is thrown to the caller. readLine drops line breaks, so the joined body has no newlines and
     * markers are searched across what were separate lines.
     */
    public String readFromServer(String url) throws Exception{
        App.getInstance().tm.syncWithServer();
        StringBuilder sb = new StringBuilder();
        HttpGet hp = new HttpGet(url);
        // Asks the server to close the connection after this one response.
        hp.addHeader("Connection", "close");
        HttpResponse r = App.getInstance().httpClient.execute(hp);
        BufferedReader br = new BufferedReader(new InputStreamReader(r.getEntity().getContent()));
        String line;
        try {
            while ((line = br.readLine()) != null) sb.append(line);
        } finally {
            // The reader, and through it the response stream, is closed even when reading fails
            // partway.
            br.close();
        }
        return  sb.toString();
    }
    //Get Items from list
    public ArrayList<EXItem> getSearchItems(String url, boolean clear){
        // Gives null if the fetch or the outer split fails. A cell that fails while being parsed
        // is dropped and the others are kept.
        ArrayList<EXItem> res = new ArrayList<EXItem>();
        String t = "";
        String response = "";
        try{
            // The page is lowercased before parsing, so every marker below is matched in lowercase
            // and names and hrefs come back lowercased.
            response = readFromServer(url).toLowerCase();
            String[] tbs = response.split("<table");
            for (int i=0;i<tbs.length;i++){
                // The last table containing class=panel wins. If none matches, response stays the
                // whole page and the cell split runs over all of it.
                if (tbs[i].contains("class=panel")) response = tbs[i];
            }
            tbs = response.split("/td");
            for(int i=0;i<tbs.length;i++){
                EXItem ex = null;
                // An exception thrown inside this block skips only the current cell, because
                // res.add is the last step.
                try{
                    ex = new EXItem();
                    if (tbs[i].contains("alt")){
                        // Adding 4+1 skips the five characters alt=' so the name starts inside the
                        // quote and ends at the next single quote.
                        t = tbs[i].substring(tbs[i].indexOf("alt")+4+1);
                        t = t.substring(0, t.indexOf("'"));
                        // Tags become newlines and entities are deleted, so a name such as a&amp;b
                        // becomes ab.
                        t = t.replaceAll("</*[a-z]+>", "\n");
                        t = t.replaceAll("<.+?>","\n");
                        t = t.replaceAll("&#[a-z]*[0-9]*;", "");
                        t = t.replaceAll("&[a-z]*[0-9]*;", "");
                        if (clear){
                            // With clear set, any name containing 2013 drops the item.
                            if (t.contains("2013")) ex = null;
                        }
                        if (ex != null){
                            ex.setName(t);
                            if (tbs[i].contains("<a href=")){
                                // Adding 9 skips the eight characters of <a href= plus the opening
                                // quote.
                                t = tbs[i].substring(tbs[i].indexOf("<a href=")+9);
                                t = t.substring(0,t.indexOf("'"));
                                ex.setHref(t);
                                if (tbs[i].contains("<a href='/view_comments/")){
                                    // Adding only 9 keeps /view_comments/ in the stored href.
                                    t = tbs[i].substring(tbs[i].indexOf("<a href='/view_comments/")+9);
                                    t = t.substring(0, t.indexOf("'"));
                                    ex.setHrefresponses(t);
                                }
                                if (tbs[i].contains("class=info>")){
                                    // The marker is 11 characters long, so the count is the text
                                    // that follows it up to the next tag.
                                    t = tbs[i].substring(tbs[i].indexOf("class=info>")+11);
                                    t = t.substring(0,t.indexOf("<"));
                                    ex.setResponsesCount(t);
                                }
                                if (tbs[i].contains("<img src=")){
                                    // Adding 10 skips <img src= and its quote.
                                    t = tbs[i].substring(tbs[i].indexOf("<img src=")+10);
                                    t = t.substring(0, t.indexOf("'"));
                                    // A trailing ?100 is swapped for ?200, so pic.jpg?100 is
                                    // stored as pic.jpg?200.
                                    if (t.endsWith("?100")){
                                        t = t.substring(0, t.lastIndexOf("?100"));
                                        t += "?200";
                                    }
                                    ex.setImagehref(t);
                                    t = tbs[i].substring(tbs[i].indexOf("<img src=")+10);
                                    // Cutting at border keeps the size search inside this img
                                    // tag's attributes.
                                    t = t.substring(0, t.indexOf("border"));
                                    if (t.contains("width")){
                                        // Adding 7 skips width=' and the number runs up to the
                                        // closing quote.
                                        t = t.substring(t.indexOf("width")+7);
                                        ex.setW(Integer.parseInt(t.substring(0, t.indexOf("'"))));
                                        t = tbs[i].substring(tbs[i].lastIndexOf("<img src=")+10);
                                        t = t.substring(0, t.indexOf("border"));
                                        t = t.substring(t.indexOf("height")+8);
                                        ex.setH(Integer.parseInt(t.substring(0, t.indexOf("'"))));
                                        // If either side is over 110 both are halved, so 200x150
                                        // becomes 100x75 while 110x110 is kept.
                                        if ((ex.getH()>110)||(ex.getW()>110)){
                                            ex.setH(ex.getH()/2);
                                            ex.setW(ex.getW()/2);
                                        }
                                    }
                                }
                                // A description is stored only when the cell also contains an
                                // ellipsis.
                                if (tbs[i].contains("</small><p>")){
                                    if (tbs[i].contains("...")){
                                        // Adding 8 skips only </small>, so the <p> is left in and
                                        // later becomes a newline. The text ends at the first
                                        // ellipsis.
                                        t = tbs[i].substring(tbs[i].indexOf("</small><p>") + 8);
                                        t = t.substring(0, t.indexOf("..."));
                                        t = t.replaceAll("</*[a-z]+>", "\n");
                                        t = t.replaceAll("<.+?>","\n");
                                        t = t.replaceAll("&#[a-z]*[0-9]*;", "");
                                        t = t.replaceAll("&[a-z]*[0-9]*;", "");
                                        // Runs of newlines from removed tags are collapsed into
                                        // one.
                                        t = t.replaceAll("\n+", "\n");
                                        ex.setDescription(t);
                                    }
                                }
                                res.add(ex);
                            }
                        }
                    }
                }
                catch(Exception e){}
            }
        }catch(Exception e){
            // A failed fetch or outer parse gives null rather than an empty list.
            res = null;
        }
        return res;
    }
    /**
     * Walks every page of a review thread and fills App.responses with maps under the keys res and
     * user. It returns false on the first failure, and the entries added before that failure stay
     * in the list.
     */
    public boolean makeResponses(String url){
        boolean hasMore = true;
        // baseurl keeps the argument as given, so page links are built from it and matched against
        // it.
        String baseurl = url;
        int cp = 0; // current page
        String t = "";
        String user = "";
        // The shared list is replaced at the start of each call, so reviews from earlier calls are
        // dropped.
        App.getInstance().responses = new ArrayList<HashMap<String, String>>();
        while (hasMore){
            try{
                if (url.startsWith("/")){
                    // Only a path that starts with a slash gets the host prefix. Later page urls
                    // are built from baseurl, so they are prefixed again in the same way.
                    url = App.EXHOST+url;
                }
                String res = readFromServer(url);
                // Adding 11 skips the 7-character marker and 4 more characters. If the marker is
                // missing, indexOf gives -1 and parsing starts at offset 10.
                res = res.substring(res.indexOf("Отзывы:")+11);
                String[] tbs = res.split("<p>");
                for (int i=0;i<tbs.length;i++){
                    // A piece that starts with a tag is treated as a header and sets the author.
                    // Plain-text pieces are review bodies, each credited to the most recent
                    // author.
                    if (tbs[i].startsWith("<")){
                        if (tbs[i].contains("<a href='/user/")){
                            // Adding 11 lands inside the user link. The author is the link text
                            // between its closing > and the next tag.
                            t = tbs[i].substring(tbs[i].lastIndexOf("<a href='/user/")+11);
                            t = t.substring(t.indexOf(">")+1);
                            t = t.substring(0,t.indexOf("<"));
                            user = t;
                        }else user = "";
                    }
                    else {
                        // Entities are removed first, so a piece holding nothing but entities
                        // becomes empty and is skipped.
                        tbs[i] = tbs[i].replaceAll("&[a-z]*[0-9]*;", "");
                        if (!tbs[i].equals("")){
                            tbs[i] = tbs[i].replaceAll("</*[a-z]+>", "\n");
                            tbs[i] = tbs[i].replaceAll("<.+?>","\n");
                            tbs[i] = tbs[i].replaceAll("&#[a-z]*[0-9]*;", "");
                            tbs[i] = tbs[i].replaceAll("&[a-z]*[0-9]*;", "");
                            HashMap<String, String> hm = new HashMap<String, String>();
                            hm.put("res", tbs[i]);
                            hm.put("user", user);
                            App.getInstance().responses.add(hm);
                        }
                    }
                }
                // Another page exists only when this page links to baseurl?p=next. For baseurl
                // /view_comments/5 after page 0, it looks for /view_comments/5?p=1.
                if (res.contains(baseurl+"?p="+String.valueOf(cp+1))){
                    cp = cp+1;
                    url = baseurl+"?p="+String.valueOf(cp);
                    // The handler is told to refresh after every page that has a next page. No
                    // message is sent after the last page.
                    App.getInstance().h.sendEmptyMessage(App.MSGUPDATERESPONSES);
                }
                else hasMore = false;
            }catch(Exception e){
                return false;
            }
        }
        return true;
    }
    /**
     * Parses one detail page into an item. It returns null when the page lacks the name, the
     * description marker or the files table, and also on any exception, which is passed to
     * ExceptionHandler first.
     */
    public EXItem generateItem(String url){
        EXItem ex = new EXItem();
        String result;
        String current;
        try{
            result = readFromServer(url);
            if (result.contains("отзывов:")){
                // Adding 8 skips the 8-character count marker, and the count runs up to the next
                // tag.
                current = result.substring(result.indexOf("отзывов:")+8);
                current = current.substring(0, current.indexOf("<"));
                ex.setResponsesCount(current);
                // Adding 9 keeps the /view_comments/ path in the href.
                current = result.substring(result.indexOf("<a href='/view_comments/")+9);
                current = current.substring(0, current.indexOf("'"));
                ex.setHrefresponses(current);
            }
            if (result.contains("var player_list")){
                // Adding 19 skips the 15-character marker and 4 more characters. The end cut drops
                // the character just before the first semicolon.
                current = result.substring(result.indexOf("var player_list")+19);
                current = current.substring(0,current.indexOf(";")-1);
                ArrayList<String> tb = new ArrayList<String>();
                String tmp = "";
                // Braces split the text into chunks: an opening brace is dropped, and each closing
                // brace ends a chunk and starts the next one. For
                // {"t":"a","u":"b"},{"t":"c","u":"d"} the chunks are "t":"a","u":"b" and
                // },"t":"c","u":"d". Any text after the last closing brace is never added.
                for(int i=0;i<current.length();i++){
                    char c = current.charAt(i);
                    switch(c){
                        case '{':
                            break;
                        case '}':{
                            // Dropping 3 characters removes }, and the leading quote, so the
                            // second chunk becomes t":"c","u":"d" and the field split below still
                            // works.
                            if (tmp.startsWith("},")) tmp = tmp.substring(3);
                            tb.add(tmp);
                            tmp = "";
                            tmp += String.valueOf(c);
                        }break;
                        default:
                            tmp += String.valueOf(c);
                            break;
                    }
                }
                ArrayList<HashMap<String, String>> pll = new ArrayList<HashMap<String,String>>();
                for (int i=0;i<tb.size();i++){
                    String type;
                    String u;
                    // The type is the first quoted value in the chunk and the url is the second,
                    // whatever their keys. In the example the type is c and the url is d.
                    type = tb.get(i).split(",")[0].split(":")[1];
                    type = type.substring(type.indexOf("\"")+1);
                    type = type.substring(0, type.indexOf("\""));
                    u = tb.get(i).split(",")[1].split("\":")[1];
                    u = u.substring(u.indexOf("\"")+1);
                    u = u.substring(0, u.indexOf("\""));
                    HashMap<String, String> hm = new HashMap<String, String>();
                    hm.put("type", type);
                    hm.put("url", u);
                    pll.add(hm);
                }
                ex.setPlaylist(pll);
            }
            // The split is on the bare word table, and tbs is kept for the files search further
            // down. The last piece containing h1><br becomes the part that is parsed.
            String[] tbs = result.split("table");
            for (int i=0;i<tbs.length;i++) if (tbs[i].contains("h1><br")) result = tbs[i];
            if (result.contains("alt=")){
                // Adding 4+1 skips alt=' so the name ends at the next single quote.
                current = result.substring(result.indexOf("alt=") + 4 + 1);
                current = current.substring(0, current.indexOf("'"));
                current = current.replaceAll("&#[a-z]*[0-9]*;", "");
                current = current.replaceAll("&[a-z]*[0-9]*;", "");
                ex.setName(current);
                if (result.contains("img src=")){
                    // Here img src= is matched without its opening bracket, so adding 9 skips the
                    // 8 characters and the quote. Sizes are stored as given, not halved.
                    current = result.substring(result.indexOf("img src=") + 9);
                    current = current.substring(0, current.indexOf("'"));
                    ex.setImagehref(current);
                    current = result.substring(result.indexOf("<img src=") + 10);
                    current = current.substring(0, current.indexOf("border"));
                    if (current.contains("width")){
                        current = current.substring(current.indexOf("width")+7);
                        ex.setW(Integer.parseInt(current.substring(0, current.indexOf("'"))));
                        current = result.substring(result.indexOf("<img src=") + 10);
                        current = current.substring(0, current.indexOf("border"));
                        current = current.substring(current.indexOf("height")+8);
                        current = current.substring(0, current.indexOf("'"));
                        ex.setH(Integer.parseInt(current));
                    }
                }
                if (result.contains("<small>")){
                    // The date is the text after the first <small> up to the next tag.
                    current = result.substring(result.indexOf("<small>") + 7);
                    current = current.substring(0, current.indexOf("<"));
                    ex.setDate(current);
                }
                if (result.contains("</small><p>")){
                    try{
                        // Adding 11 skips the whole marker. The description normally ends before
                        // the next <span.
                        current = result.substring(result.indexOf("</small><p>") + 11);
                        current = current.substring(0, current.indexOf("<span"));
                    }catch(Exception e){
                        try{
                            // If there is no <span, current still holds the text after the marker
                            // and is cut at </td> instead. If both cuts fail, the text comes from
                            // the getdescriptionbad string resource.
                            current=current.substring(0, current.indexOf("</td>"));
                        }catch(Exception e2){
                            current = App.getInstance().getString(R.string.getdescriptionbad);
                        }
                    }
                    current = current.replaceAll("</*[a-z]+>", "\n");
                    current = current.replaceAll("<.+?>","\n");
                    current = current.replaceAll("&#[a-z]*[0-9]*;", "");
                    current = current.replaceAll("&[a-z]*[0-9]*;", "");
                    current = current.replaceAll("\n+", "\n");
                    ex.setDescription(current);
                    ArrayList<HashMap<String, String>> al = new ArrayList<HashMap<String,String>>();
                    // The empty files list is attached first and filled in place through al.
                    ex.setFiles(al);
                    result = null;
                    for (int i=0;i<tbs.length;i++) if (tbs[i].contains("<b>Файлы:</b>")) result = tbs[i];
                    // Without a piece holding the files heading the whole call gives null, even
                    // though the name and description were already parsed.
                    if (result == null) return null;
                     // Only rows containing the download word become entries. Each entry holds
                     // only the keys whose markers were found in its row.
                     tbs = result.split("tr>");
                     for (int i=0;i<tbs.length;i++){
                         if (tbs[i].contains("загрузить")){
                             HashMap<String, String> hm = new HashMap<String, String>();
                            if (tbs[i].contains("=small><b>")){
                                // The marker is 10 characters long, and the length is the bold
                                // text up to the next tag.
                                current = tbs[i].substring(tbs[i].indexOf("=small><b>")+10);
                                current = current.substring(0, current.indexOf("<"));
                                hm.put("length", current);
                            }
                            if (tbs[i].contains("<img src='ht")){
                                // Adding 10 skips <img src=' so the stored image keeps its leading
                                // ht. The last image in the row is used.
                                current = tbs[i].substring(tbs[i].lastIndexOf("<img src='ht")+10);
                                current = current.substring(0, current.indexOf("'"));
                                hm.put("image", current);
                                current = tbs[i].substring(tbs[i].lastIndexOf("<img src='ht")+10);
                                current = current.substring(0,current.indexOf("border"));
                                if (current.contains("width")){
                                    current = current.substring(current.indexOf("width")+7);
                                    current = current.substring(0, current.indexOf("'"));
                                    hm.put("width", current);
                                    current = tbs[i].substring(tbs[i].lastIndexOf("<img src='ht")+10);
                                    current = current.substring(0,current.indexOf("border"));
                                    current = current.substring(current.indexOf("height")+8);
                                    current = current.substring(0, current.indexOf("'"));
                                    hm.put("height", current);
                                }
                            }
                            if (tbs[i].contains("</a><br>")){
                                // The type is the text after the last </a><br> up to the next tag,
                                // lowercased.
                                current = tbs[i].substring(tbs[i].lastIndexOf("</a><br>")+8);
                                current = current.substring(0,current.indexOf("<")).toLowerCase();
                                hm.put("type", current);
                            }
                            if (tbs[i].contains("a href='/load")){
                                // Adding 8 skips a href=' so the stored link starts with /load.
                                current = tbs[i].substring(tbs[i].indexOf("a href='/load")+8);
                                current = current.substring(0, current.indexOf("'"));
                                hm.put("hrefload", current);
                            }
                            if (tbs[i].contains("title='")){
                                current = tbs[i].substring(tbs[i].indexOf("title='")+7);
                                current = current.substring(0, current.indexOf("'"));
                                // The title is cleaned by wushFilename, so it is at most 75
                                // characters and has none of the characters it strips.
                                current = wushFilename(current);
                                hm.put("title", current);
                            }
                            if (tbs[i].contains("play_index(")){
                                // The play value is the raw text between play_index( and the next
                                // closing parenthesis.
                                current = tbs[i].substring(tbs[i].indexOf("play_index(")+11);
                                current = current.substring(0, current.indexOf(")"));
                                hm.put("play", current);
                            }
                            if (tbs[i].contains("<a href='/torrent")){
                                // Adding 9 keeps the /torrent path.
                                current = tbs[i].substring(tbs[i].indexOf("<a href='/torrent")+9);
                                current = current.substring(0, current.indexOf("'"));
                                hm.put("torrent", current);
                            }
                            al.add(hm);
                         }
                     }
                     return  ex;
                }else return null;
            }else return null;
        }catch(Exception e){
            ExceptionHandler.handleCatchedError(e);
            return null;
        }
    }
      /**
       * Cuts the text to 75 characters first and then removes each ? " ; / \ | : < > ^ *
       * character, so a:b?c becomes abc and the result can be shorter than 75. A null argument
       * throws.
       */
      public static String wushFilename(String s){
        String name = "";
        String fn = s;
        if (fn.length()>75) fn = fn.substring(0, 75);
        for (int i=0;i<fn.length();i++){
            String t = String.valueOf(fn.charAt(i));
            if (!"?\";/\\|:<>^*".contains(t)){
                name+=t;
            }
        }
        return name;
    }
    //Get items for partitions
    public ArrayList<EXItem> getParitionItems(String url, boolean clear){
        // the year filter is switched off here regardless of the clear argument
        boolean filterOld = false;
        // There is no per-cell catch, so one unparsable width or height turns the whole call into
        // null.
        ArrayList<EXItem> res = new ArrayList<EXItem>();
        try{
            String result = readFromServer(url);
            // Search parameters are read only once, from the first page with a search form, while
            // App.searchparams is still null. That stores action, clear and id and sends
            // MSGUPDATESEARCHBUTTON.
            if ((App.getInstance().searchparams ==null)&&(result.contains("<form name=search"))){
                String search = result.substring(result.indexOf("<form name=search"));
                search = search.substring(0, search.indexOf("</form>"));
                App.getInstance().searchparams = new HashMap<String, String>();
                String temp;
                // Adding 8 skips action= and its quote.
                temp = search.substring(search.indexOf("action=")+8);
                temp = temp.substring(0, temp.indexOf("'"));
                App.getInstance().searchparams.put("action", temp);
                if (filterOld) App.getInstance().searchparams.put("clear", "1");
                else App.getInstance().searchparams.put("clear", "0");
                // Adding 19 skips the 11-character original_id marker and 8 more characters, and
                // the id ends at the next single quote.
                temp = search.substring(search.indexOf("original_id")+19);
                temp = temp.substring(0,temp.indexOf("'"));
                App.getInstance().searchparams.put("id", temp);
                App.getInstance().h.sendEmptyMessage(App.MSGUPDATESEARCHBUTTON);
            }
            String[] tbs = result.split("<table");
            // result is cleared so that a page without a cellspacing=8 table gives an empty list
            // rather than items from the whole page.
            result = "";
            for (int i=0;i<tbs.length;i++) {
                if (tbs[i].contains("cellspacing=8")) result = tbs[i];
            }
            tbs = result.split("</td>");
            for (int i=0;i<tbs.length;i++){
                EXItem ex = new EXItem();
                String rest;
                String current;
                if (tbs[i].contains("<img src=")){
                    current = tbs[i].substring(tbs[i].indexOf("<img src=")+10);
                    current = current.substring(0, current.indexOf("'"));
                    // A relative image path gets the host prefix, and a trailing ?100 is swapped
                    // for ?200.
                    if (current.startsWith("/")) current = App.EXHOST+current;
                    if (current.endsWith("?100")){
                        current = current.substring(0, current.lastIndexOf("?100"));
                        current+= "?200";
                    }
                    ex.setImagehref(current);
                    rest = tbs[i].substring(tbs[i].indexOf("<img src=")+10);
                    // Width and height are searched anywhere after the img tag in the cell, not
                    // only up to border, and they are not halved.
                    if (rest.contains("width=")){
                        current = rest.substring(rest.indexOf("width=")+7);
                        ex.setW(Integer.valueOf(current.substring(0, current.indexOf("'"))));
                    }
                    rest = tbs[i].substring(tbs[i].indexOf("<img src=")+10);
                    if (rest.contains("height=")){
                        current = rest.substring(rest.indexOf("height=")+8);
                        ex.setH(Integer.valueOf(current.substring(0,current.indexOf("'"))));
                    }
                }
                // Only cells with both a link and an alt=' name are added. Image data parsed for
                // other cells is thrown away.
                if (tbs[i].contains("<a href=")){
                    current = tbs[i].substring(tbs[i].indexOf("<a href=")+9);
                    current = current.substring(0, current.indexOf("'"));
                    ex.setHref(current);
                    if (tbs[i].contains("alt='")){
                        current = tbs[i].substring(tbs[i].indexOf("alt='")+5);
                        current = current.substring(0, current.indexOf("'"));
                        current = current.replaceAll("&#[a-z]*[0-9]*;", "");
                        // This entity pattern has no digits, so a named entity that ends in a
                        // digit is left in the name.
                        current = current.replaceAll("&[a-z]*;", "");
                        if (filterOld){
                            if(current.contains("2013")) ex = null;
                        }
                        if (ex!=null){
                            ex.setName(current);
                            if (tbs[i].contains("<a href='/view_comments/")){
                                current = tbs[i].substring(tbs[i].indexOf("<a href='/view_comments/")+9);
                                current = current.substring(0, current.indexOf("'"));
                                ex.setHrefresponses(current);
                            }
                            if (tbs[i].contains("class=info>")){
                                current = tbs[i].substring(tbs[i].indexOf("class=info>")+11);
                                current = current.substring(0, current.indexOf("<"));
                                ex.setResponsesCount(current);
                            }
                            if (tbs[i].contains("<small>")){
                                current = tbs[i].substring(tbs[i].indexOf("<small>")+7);
                                // The date ends at the first closing tag after <small>.
                                current = current.substring(0,current.indexOf("</"));
                                ex.setDate(current);
                            }
                            res.add(ex);
                        }
                    }
                }
            }
            return res;
        }catch(Exception e){
            ExceptionHandler.handleCatchedError(e);
            return null;
        }
    }
    /**
     * Lists the video sections for the language whose index is stored under LANG, defaulting to 0.
     * It gives null both on failure and on a page with no access.
     */
    public ArrayList<EXItem> getVideoParitions(){
        ArrayList<EXItem> res = new ArrayList<EXItem>();
        try{
            // Reset before fetching, so a failed fetch gives null with noaccess false. A page with
            // no known table gives null with noaccess true.
            noaccess = false;
            String url = App.EXHOST+"/"+App.getInstance().LANGUAGESCODES[App.getInstance().sp.getInt("LANG", 0)]+"/video";
            String result = readFromServer(url);
            String[] tbs = result.split("</table");
            // noaccess stays true only when no table holds one of the known section titles, in any
            // of the supported languages; such a page gives null, so the no-access text shows.
            noaccess = true;
            for (int i=0; i<tbs.length; i++){
                if (tbs[i].contains("Зарубежные сериалы")||tbs[i].contains("Закордонне кіно")||tbs[i].contains("Documentaries")||tbs[i].contains("DokumentarFilm")){
                    // The last table that matches wins.
                    result = tbs[i];
                    noaccess = false;
                }
            }
            if (noaccess) return null;
            tbs = result.split("</td>");
            for (int i=0;i<tbs.length;i++){
                EXItem ex = new EXItem();
                if (tbs[i].contains("a href=")){
                    // Adding 8 skips a href= and its quote.
                    String current = tbs[i].substring(tbs[i].indexOf("a href=")+8);
                    current = current.substring(0, current.indexOf("'"));
                    ex.setHref(current);
                    if (tbs[i].contains("Статей:")){
                        // Adding 8 skips the 7-character count marker and one more character. A
                        // cell without the marker is skipped.
                        current = tbs[i].substring(tbs[i].indexOf("Статей:")+8);
                        current = current.substring(0,current.indexOf("<"));
                        ex.setCount(current);
                        if (tbs[i].contains("<b>")){
                            current = tbs[i].substring(tbs[i].indexOf("<b>")+3);
                            current = current.substring(0, current.indexOf("<"));
                            // The name is the first bold text, and names containing any of the
                            // three listed strings are left out.
                            if ((!current.contains("MEGOGO"))&&(!current.contains("Артисты"))&&(!current.contains("ExTube"))){
                                // Only "&amp;" is decoded in section names; other entities are
                                // kept.
                                current = current.replaceAll("&amp;", "&");
                                ex.setName(current);
                                res.add(ex);
                            }
                        }
                    }
                }
            }
        }catch(Exception e){
            // Any parse or fetch error gives null and drops the sections collected so far.
            res = null;
        }
        return res;
    }
    /**
     * Unlike readFromServer, this keeps each response line as its own hint and does not call
     * syncWithServer first. It gives null on any failure.
     */
    public ArrayList<String> getSearchHints(String s){
        ArrayList<String> list;
        try{
            list = new ArrayList<String>();
            // The query is escaped with Uri.encode, so a b is sent as a%20b.
            HttpGet hp = new HttpGet(App.EXHOST+"/r_search_hint?s="+Uri.encode(s));
            hp.addHeader("Connection", "close");
            HttpResponse r = App.getInstance().httpClient.execute(hp);
            BufferedReader br = new BufferedReader(new InputStreamReader(r.getEntity().getContent()));
            String line;
            try {
                while ((line = br.readLine()) != null) list.add(line);
            } finally {
                // The reader is closed even if reading throws. The exception then reaches the
                // outer catch, which gives null.
                br.close();
            }
        }catch(Exception e){
            list = null;
        }
        return list;
    }
}
