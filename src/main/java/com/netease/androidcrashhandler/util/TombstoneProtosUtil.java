/*
 * Converts a sectioned text crash log into a serialized TombstoneProto.Tombstone written beside
 * it, and supplies unsigned-long helpers for its hex fields. transformTxtToProtobuf reads the log
 * once, line by line: header lines fill builder fields directly, while marker lines such as
 * "thread------" or "backtrace------" open sections that are read until a "******" line,
 * collecting Register, BacktraceModule, ThreadModule and MapsModule records. Only after the whole
 * file is read are those records turned into protobuf messages, with hex addresses parsed by
 * parseUnsignedLong. A throwable reaching the outer catch, including the no-thread check, becomes
 * an error note written over the start of the source file.
 */
package com.netease.androidcrashhandler.util;

import android.os.Build;
import android.text.TextUtils;

import com.netease.androidcrashhandler.AndroidCrashHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TombstoneProtosUtil {
    /**
     * One line of a regs section: name is the text before the first colon and u64 the text after
     * it, kept as unparsed hex until parseUnsignedLong turns it into the proto value.
     */
    private static class Register{
        String name;
        String u64;

        public Register(String name, String u64) {
            this.name = name;
            this.u64 = u64;
        }
    }

    /**
     * Fields of one backtrace line, all kept as text: pc, sp, rela_pc and maps_name come from
     * space-separated columns, and fun_name, fun_number and build_id from parenthesized groups.
     * pc, sp and rela_pc are later parsed as hex, fun_number as decimal.
     */
    private static class BacktraceModule{
        String fun_name;
        String fun_number;
        String pc;
        String sp;
        String build_id;
        String maps_name;
        String rela_pc;
    }

    /**
     * One thread block. pid, tid and name come from its thread section, while regs and backtrace
     * are filled by the regs and backtrace sections that follow, since those sections attach to
     * whichever ThreadModule was created last.
     */
    private static class ThreadModule{
        String pid;
        String tid;
        String name;
        String package_;
        List<Register> regs = new ArrayList<>();
        List<BacktraceModule> backtrace = new ArrayList<>();
    }

    /**
     * One memory map line. mode packs the permissions as bits, read 4, write 2 and execute 1, so
     * "rw-" gives 6; the address and offset strings stay hex text.
     */
    private static class MapsModule{
        String begin_address;
        String end_address;
        int mode;
        String offset;
        String mapping_name;
    }

    /**
     * Returns the name of the written protobuf file on success, the name of the source log once an
     * error note has been written into it, or an empty string if even that note fails. Reading and
     * building are split: the loop only gathers text into local lists, and the protobuf messages
     * are assembled afterwards.
     */
    public static String transformTxtToProtobuf(String logpath){
        LogUtils.d("trace","transformTxtToProtobuf start");
        FileInputStream fileInputStream = null;
        // lastSuccess names the last stage reached and lastNumber counts lines read; the error
        // path writes both into the source file so the failing spot can be located.
        String lastSuccess = "";
        int lastNumber = 0;
        BufferedReader bufferedReader = null;
        try {
            fileInputStream = new FileInputStream(logpath);
            bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
            String line;

            TombstoneProto.Tombstone.Builder builder = TombstoneProto.Tombstone.newBuilder();
            Map<String,String> signalInfo = new HashMap<>();

            List<ThreadModule> threadList = new ArrayList<>();
            List<MapsModule> mapsList = new ArrayList<>();

            // The ABI string picks the architecture, and values other than the four listed fall to
            // UNRECOGNIZED. A null string makes the switch throw NullPointerException, which the
            // outer catch turns into the error note.
            switch (AndroidCrashHandler.getInstance().getSoLoadingType()){
                case "armeabi-v7a":
                    builder.setArch(TombstoneProto.Architecture.ARM32);
                    break;
                case "arm64-v8a":
                    builder.setArch(TombstoneProto.Architecture.ARM64);
                    break;
                case "x86":
                    builder.setArch(TombstoneProto.Architecture.X86);
                    break;
                case "x86_64":
                    builder.setArch(TombstoneProto.Architecture.X86_64);
                    break;
                default:
                    builder.setArch(TombstoneProto.Architecture.UNRECOGNIZED);
                    break;
            }
            builder.setBuildFingerprint(Build.FINGERPRINT);
            String cause = "";

            int threadCount=0;  //线程数量
            // thread currently being filled; regs/backtrace sections attach to it
            ThreadModule threadModule = null;
            // Each pass reads one top-level line. Section branches read their own lines in inner
            // loops, so when one of them returns, the outer loop resumes just after that section's
            // terminator.
            while(true){
                lastSuccess = "read file line ";
                if((line = bufferedReader.readLine()) == null){ break;}
                lastNumber++;
                if(line.startsWith("Crash time")){
                    // The greedy pattern spans from the first digit to the last digit on the line,
                    // so "Crash time: 12 h 5" gives "12 h 5". If the line has no digit, find()
                    // fails and group() throws IllegalStateException, sending the whole conversion
                    // to the error path.
                    Matcher matcher = Pattern.compile("\\d.+\\d").matcher(line);
                    matcher.find();
                    builder.setTimestamp(matcher.group());
                }else if(line.startsWith("package:")){
                    // split(":")[1] keeps only the text between the first and second colon; a line
                    // with nothing after its colon throws ArrayIndexOutOfBoundsException, which
                    // reaches the outer catch.
                    String pkg = line.split(":")[1];
                    builder.addCommandLine(pkg);
                }else if(line.startsWith("Fallback:")){
                    // Same field rule as the package line.
                    String rev = line.split(":")[1];
                    builder.setRevision(rev);
                }else if("signal------".equals(line)){
                    // Signal lines are key:value pairs up to the "******" line. A later duplicate
                    // key replaces the earlier value, and only the keys looked up after the loop
                    // (signal, signal_name, signal_code, code_name, fault addr) are used.
                    while((line = bufferedReader.readLine()) != null){
                        //读取signal
                        lastNumber++;
                        if("******".equals(line)){ break;}

                        signalInfo.put(line.split(":")[0], line.split(":")[1]);
                    }
                }else if("causes------".equals(line)){
                    // Only the single line right after the marker is read. Its text after the
                    // first colon, cut at the next colon, becomes the cause, and a line without a
                    // colon leaves cause empty. If the file ends here, line is null and split
                    // throws into the outer catch.
                    line = bufferedReader.readLine();
                    String[] arr = line.split(":");
                    if(arr.length>1){
                        cause = arr[1];
                    }
                }else if("thread------".equals(line)){
                    //读取一线程
                    threadModule = new ThreadModule();
                    // threadCount rises for every thread block, and only the first block's pid and
                    // tid are copied to the tombstone header below.
                    threadCount++;
                    while((line = bufferedReader.readLine()) != null){
                        lastNumber++;
                        if("******".equals(line)){ break;}
                        String[] threadarr = line.split(":");
                        // Keys other than pid, tid and name are skipped. pid and tid are parsed as
                        // decimal here only for the first thread; for the others tid stays text
                        // until the thread is emitted.
                        if("pid".equals(threadarr[0])){
                            threadModule.pid = threadarr[1];
                            if(threadCount==1){
                                builder.setPid(Integer.parseInt(threadModule.pid));
                            }
                        }else if("tid".equals(threadarr[0])){
                            threadModule.tid = threadarr[1];
                            if(threadCount==1){
                                builder.setTid(Integer.parseInt(threadModule.tid));
                            }
                        }
                        else if("name".equals(threadarr[0])){
                            threadModule.name = threadarr[1];
                        }
                    }
                }else if(line.equals("regs------")){
                    // Register lines attach to the most recent thread block, and before any thread
                    // block they are read and dropped. Each line needs a colon, otherwise indexing
                    // [1] throws into the outer catch.
                    while((line = bufferedReader.readLine()) != null){
                        lastNumber++;
                        if("******".equals(line)){
                            break;
                        }
                        //读取reg
                        if(threadModule!=null){
                            if(threadModule.regs == null) {
                                threadModule.regs = new ArrayList<>();
                            }
                            threadModule.regs.add(new Register(line.split(":")[0],line.split(":")[1]));
                        }
                    }
                }else if(line.equals("backtrace------")){
                    //读取 backtrace
                    try {
                        // Backtrace lines run until "******" or an empty line. A throwable while
                        // parsing a line is caught below, which ends this section early but keeps
                        // the frames already added.
                        while((line = bufferedReader.readLine()) != null){
                            lastNumber++;
                            if("******".equals(line) || TextUtils.isEmpty(line)){
                                threadList.add(threadModule);
                                break;
                            }
                            if(threadModule != null){
                                if(threadModule.backtrace == null){
                                    threadModule.backtrace = new ArrayList<>();
                                }
                                // Columns are split on single spaces, so indexes 2 to 5 hold pc,
                                // sp, relative pc and map name only when exactly one space
                                // separates them; a line with fewer columns throws and ends the
                                // section.
                                String[] btarr = line.split(" ");
                                BacktraceModule backtraceModule = new BacktraceModule();
                                backtraceModule.pc = btarr[2];
                                backtraceModule.sp = btarr[3];
                                backtraceModule.rela_pc = btarr[4];
                                backtraceModule.maps_name = btarr[5];
                                // The non-greedy group captures the text inside each pair of
                                // parentheses. At most five fit in group, and a sixth throws
                                // ArrayIndexOutOfBoundsException, which ends the section through
                                // the catch below.
                                Pattern pattern = Pattern.compile("\\((.*?)\\)");
                                Matcher matcher = pattern.matcher(line);
                                int index =0;
                                String[] group = new String[5];
                                while(matcher.find()){
                                    group[index] = matcher.group(1);
                                    index++;
                                }
                                // With fewer than two groups there is no function part: a single
                                // group is taken as a build id only if it contains "BuildId", and
                                // the frame is kept without a function name.
                                if(index<2){
                                    if(group[0] != null && group[0].contains("BuildId")){
                                        String[] builds = group[0].split(":");
                                        if(builds.length>1){
                                            backtraceModule.build_id = builds[1];
                                        }else{
                                            backtraceModule.build_id = "";
                                        }
                                    }
                                    threadModule.backtrace.add(backtraceModule);
                                    continue;
                                }
                                // With two or more groups, the first is "name+offset" and the
                                // second the build id; any further groups are ignored. For groups
                                // " foo+12" and "BuildId: ab12", fun_name becomes "foo" because
                                // substring(1) drops the first character, fun_number becomes "12",
                                // and build_id becomes " ab12", keeping the space after the colon.
                                String fun = group[0];
                                String[] funarr = fun.split("\\+");
                                backtraceModule.fun_name = funarr[0].substring(1);
                                if(funarr.length>1){
                                    backtraceModule.fun_number = funarr[1].trim();
                                }
                                String build_id = group[1];
                                String[] buildarr = build_id.split(":");
                                if(buildarr.length>1){
                                    backtraceModule.build_id = buildarr[1];
                                }else{
                                    backtraceModule.build_id = "";
                                }
                                threadModule.backtrace.add(backtraceModule);
                            }
                        }
                    }catch (Throwable throwable){
                        throwable.printStackTrace();
                    }finally {
                        // A thread block that is not followed by a backtrace section never reaches
                        // threadList, so neither its registers nor its name are emitted.
                        threadList.add(threadModule);
                    }
                }else if(line.equals("memory map------")){
                    //读取 maps
                    try {
                        while((line = bufferedReader.readLine()) != null){
                            lastNumber++;
                            if("******".equals(line) || TextUtils.isEmpty(line)){
                                break;
                            }
                            // A map line is split on ">": field 0 is "begin-end", field 1 the
                            // permission letters, field 2 the offset and an optional field 3 the
                            // mapping name. With fewer than three fields, indexing throws and the
                            // section ends through the catch below.
                            String[] mapsArr = line.split(">");
                            MapsModule mapsModule = new MapsModule();
                            String[] addrs = mapsArr[0].split("-");
                            mapsModule.begin_address = addrs[0];
                            mapsModule.end_address = addrs[1];
                            // Each letter found anywhere in field 1 sets its bit, so "r-xp" gives
                            // 4|1 = 5.
                            int mode = 0;
                            if(mapsArr[1].contains("r")){
                                mode = mode|(1<<2);
                            }
                            if(mapsArr[1].contains("w")){
                                mode = mode|(1<<1);
                            }
                            if(mapsArr[1].contains("x")){
                                mode = mode|(1);
                            }
                            mapsModule.mode = mode;
                            mapsModule.offset = mapsArr[2].trim();
                            if(mapsArr.length>3){
                                mapsModule.mapping_name = mapsArr[3];
                            }else{
                                mapsModule.mapping_name = "";
                            }
                            mapsList.add(mapsModule);
                        }
                    }catch (Throwable throwable){
                        throwable.printStackTrace();
                    }
                }

            }
            lastSuccess = "transformTxtToProtobuf package protobuf";
            LogUtils.d("trace",lastSuccess);
            // A log with no thread block is rejected here, which sends it to the error path
            // instead of writing a tombstone.
            if(threadCount<=0){
                throw new Exception("can not get thread stacktrace may be emulator");
            }

            TombstoneProto.Signal.Builder signalBuilder = TombstoneProto.Signal.newBuilder();
            // Missing signal keys fall back to 0 or "UNKNOWN". Number and code are parsed as
            // decimal, so non-numeric text throws into the outer catch. Only the presence of
            // "fault addr" is recorded, not its value.
            signalBuilder.setNumber(Integer.parseInt(signalInfo.get("signal")==null?"0":signalInfo.get("signal")));
            signalBuilder.setName(signalInfo.get("signal_name")==null?"UNKNOWN":signalInfo.get("signal_name"));
            signalBuilder.setCode(Integer.parseInt(signalInfo.get("signal_code")==null?"0":signalInfo.get("signal_code")));
            signalBuilder.setCodeName(signalInfo.get("code_name")==null?"UNKNOWN":signalInfo.get("code_name"));
            signalBuilder.setHasFaultAddress(signalInfo.get("fault addr")!=null);

            builder.setSignalInfo(signalBuilder.build());

            if(!TextUtils.isEmpty(cause)){
                TombstoneProto.Cause.Builder causeBuilder = TombstoneProto.Cause.newBuilder();
                causeBuilder.setHumanReadable(cause);
                builder.addCauses(causeBuilder.build());
            }
            // Threads are emitted in the order they entered threadList. tid is parsed as decimal
            // and also keys the threads map, so two entries with the same tid leave only the later
            // one.
            for(int i=0;i<threadList.size();i++){
                    ThreadModule thread = threadList.get(i);
                    TombstoneProto.Thread.Builder threadBuilder = TombstoneProto.Thread.newBuilder();
                    threadBuilder.setId(Integer.parseInt(thread.tid));
                    threadBuilder.setName(thread.name);
                    lastSuccess = "transformTxtToProtobuf thread name:"+ thread.name;
                    LogUtils.d("trace",lastSuccess);
                    // Register values are parsed as unsigned hex, so values above Long.MAX_VALUE
                    // arrive as negative longs holding the same 64 bits.
                    for(Register register:thread.regs){
                        TombstoneProto.Register.Builder registerBuilder = TombstoneProto.Register.newBuilder();
                        registerBuilder.setName(register.name);
                        registerBuilder.setU64(parseUnsignedLong(register.u64,16));
                        threadBuilder.addRegisters(registerBuilder.build());
                    }
                    lastSuccess = "transformTxtToProtobuf regs finish";
                    LogUtils.d("trace",lastSuccess);
                    for(int j=0;j<thread.backtrace.size();j++){
                        BacktraceModule backtraceModule = thread.backtrace.get(j);
                        TombstoneProto.BacktraceFrame.Builder backtraceFrameBuilder = TombstoneProto.BacktraceFrame.newBuilder();

                        // pc, sp and relative pc are unsigned hex. The function name, offset and
                        // build id are set only when non-empty, and the offset is parsed as
                        // decimal, not hex.
                        backtraceFrameBuilder.setRelPc(parseUnsignedLong(backtraceModule.rela_pc,16));
                        backtraceFrameBuilder.setPc(parseUnsignedLong(backtraceModule.pc,16));
                        backtraceFrameBuilder.setSp(parseUnsignedLong(backtraceModule.sp,16));

                        if(!TextUtils.isEmpty(backtraceModule.fun_name)){
                            backtraceFrameBuilder.setFunctionName(backtraceModule.fun_name);
                        }
                        if(!TextUtils.isEmpty(backtraceModule.fun_number)){
                            backtraceFrameBuilder.setFunctionOffset(Long.parseLong(backtraceModule.fun_number));
                        }
                        backtraceFrameBuilder.setFileName(backtraceModule.maps_name);
                        backtraceFrameBuilder.setFileMapOffset(0);
                        if(!TextUtils.isEmpty(backtraceModule.build_id)){
                            backtraceFrameBuilder.setBuildId(backtraceModule.build_id);
                        }
                        threadBuilder.addCurrentBacktrace(backtraceFrameBuilder.build());
                    }
                    lastSuccess = "transformTxtToProtobuf backtrace finish";
                    LogUtils.d("trace",lastSuccess);
                    builder.putThreads(Integer.parseInt(thread.tid),threadBuilder.build());
            }
            lastSuccess = "transformTxtToProtobuf thread finish";
            LogUtils.d("trace",lastSuccess);
            // Each mapping's mode bits are unpacked into the three permission flags, and flags
            // whose bit is clear stay at their default false. Every mapping gets an empty build id
            // and a load bias of 0.
            for(int k=0;k<mapsList.size();k++){
                    MapsModule mapsModule = mapsList.get(k);
                    TombstoneProto.MemoryMapping.Builder memoryMappingBuilder = TombstoneProto.MemoryMapping.newBuilder();

                    memoryMappingBuilder.setBeginAddress(parseUnsignedLong(mapsModule.begin_address,16));
                    memoryMappingBuilder.setEndAddress(parseUnsignedLong(mapsModule.end_address,16));
                    memoryMappingBuilder.setOffset(parseUnsignedLong(mapsModule.offset,16));

                    if((mapsModule.mode&0x01)==0x01){
                        memoryMappingBuilder.setExecute(true);
                    }
                    if((mapsModule.mode&0x02)==0x02){
                        memoryMappingBuilder.setWrite(true);
                    }
                    if((mapsModule.mode&0x04)==0x04){
                        memoryMappingBuilder.setRead(true);
                    }
                    memoryMappingBuilder.setMappingName(mapsModule.mapping_name);
                    memoryMappingBuilder.setBuildId("");
                    memoryMappingBuilder.setLoadBias(0);
                    builder.addMemoryMappings(memoryMappingBuilder.build());
            }
            lastSuccess = "transformTxtToProtobuf mapping finsh";
            LogUtils.d("trace",lastSuccess);
            TombstoneProto.Tombstone tombstone = builder.build();

            // The output path swaps every "unisdktombstone" in the input path for "tombstone"; if
            // the input path lacks that text, both paths are the same.
            File protoFile = new File(logpath.replace("unisdktombstone","tombstone"));
            FileOutputStream out = new FileOutputStream(protoFile);

            out.write(tombstone.toByteArray());
            out.close();

            bufferedReader.close();
            fileInputStream.close();
            lastSuccess = "transformTxtToProtobuf change file name and return";
            LogUtils.d("trace",lastSuccess);
            // Only the file name, not the full path, is returned.
            return protoFile.getName();
        }catch (Throwable throwable){
            // A failure to close is only printed and does not stop the note from being written
            // below.
            if(bufferedReader!=null){
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(fileInputStream !=null){
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                // overwrite the start of the source file with the failure details
                RandomAccessFile randomAccessFile = new RandomAccessFile(logpath,"rwd");
                // seek(0) writes over the first bytes without truncating, so the rest of the
                // original log remains after the note. Mode "rwd" writes the file content
                // synchronously to the device.
                randomAccessFile.seek(0);
                // The note holds the last stage name, then the count of lines read, then the
                // throwable's message, each on its own line.
                String message = "Error: target line->" +lastNumber+"\n"+throwable.getMessage()+"\n";
                randomAccessFile.write(lastSuccess.getBytes(Charset.forName("UTF-8")));
                randomAccessFile.write("\n".getBytes(Charset.forName("UTF-8")));
                randomAccessFile.write(message.getBytes(Charset.forName("UTF-8")));
                randomAccessFile.close();
                // Returning the source name tells the caller the note was written; the empty
                // string below means even that failed.
                return new File(logpath).getName();
            }catch (Throwable innerThrowable){
                innerThrowable.printStackTrace();
            }
            throwable.printStackTrace();
                return "";
        }
    }

    /**
     * Parses s as an unsigned 64-bit value in the given radix and returns its bits in a long, so
     * values above Long.MAX_VALUE come back negative. Null, empty and leading-minus input throw
     * NumberFormatException.
     */
    public static long parseUnsignedLong(String s,int radix) throws NumberFormatException {
        if (s == null) {
            throw new NumberFormatException("null");
        }
        int len = s.length();
        if (len > 0) {
            char firstChar = s.charAt(0);
            if (firstChar == '-') {
                throw new NumberFormatException(
                        String.format("Illegal leading minus sign on unsigned string %s.", s));
            } else {
                // Up to 12 digits in any radix up to 36, or up to 18 decimal digits, always fit a
                // signed long, so Long.parseLong handles them directly; it also accepts a leading
                // plus sign.
                if (len <= 12 || (radix == 10 && len <= 18)) {
                    return Long.parseLong(s, radix);
                } else {
                    // Longer input is split into all digits but the last, which must fit a signed
                    // long, and the last digit. They are recombined as first * radix + second,
                    // which may wrap into the sign bit: for "ffffffffffffffff", first is
                    // 0x0fffffffffffffff and second is 15, giving all 64 bits set, -1 as a signed
                    // long.
                    long first = Long.parseLong(s.substring(0, len - 1), radix);
                    int second = Character.digit(s.charAt(len - 1), radix);
                    if (second < 0) {
                        throw new NumberFormatException("Bad digit at end of " + s);
                    } else {
                        long result = first * radix + second;
                        // The shift wraps past 64 bits when the high half of first * radix +
                        // second carries out of 32 bits. A string too long for first itself
                        // already fails inside Long.parseLong.
                        long low = (first & 0xffffffffL) * radix + second;
                        // For "ffffffffffffffff" the high part is 0x0fffffff * 16 + 0xf =
                        // 0xffffffff, with nothing above 32 bits, so it passes. For
                        // "10000000000000000" it is 0x10000000 * 16 = 0x100000000, so the value is
                        // rejected.
                        if ((((first >>> 32) * radix + (low >>> 32)) >>> 32) != 0) {
                            throw new NumberFormatException(
                                    String.format("String value %s exceeds range of unsigned long.", s));
                        } else {
                            return result;
                        }
                    }
                }
            }
        } else {
            throw new NumberFormatException("For input string: \"" + s + "\"");
        }
    }

    /**
     * Orders x and y as unsigned values: adding Long.MIN_VALUE flips the sign bit, which maps
     * unsigned order onto signed order. For x = -1 (all bits set) and y = 1, left is
     * Long.MAX_VALUE and right is Long.MIN_VALUE + 1, so the result is 1.
     */
    public static int compareUnsigned(long x, long y) {
        long left = x + Long.MIN_VALUE;
        long right = y + Long.MIN_VALUE;
        return left < right ? -1 : (left == right ? 0 : 1);
    }
}
