package com.obvelor.lisa.test.byop.baselinetestgen;

import com.obvelor.lisa.core.helpers.BaselineHelper;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.pathfinder.PFDataFromVSCompanion;
import com.obvelor.lisa.pathfinder.PathfinderHelper;
import com.obvelor.lisa.pathfinder.builders.BaselineBuildSession;
import com.obvelor.lisa.pathfinder.builders.BuilderType;
import com.obvelor.lisa.pathfinder.builders.PfiFile;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.vse.stateful.model.SIVisitor;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The baseline helper: the recorded transactions of a virtual service archive's service image (the specifics of its
 * stateless and conversational nodes) become a baseline test suite archive, built as CreateBaselineTestFromZip
 * builds one from request/response pairs.
 */
public class BaselineHelperImpl implements BaselineHelper {

    @Override
    public ModelArchive convertVsMarToBaselineMar(ModelArchive vsmmar) throws LisaException {
        String vsi = vsmmar.findEntry(".vsi");
        try {
            ServiceImage image = ServiceImageContext.readServiceImage(vsmmar.openEntry(vsi));
            // as LoadRRPairsFromZip: fixed listener values, so the conversion does not depend on a live listener
            Map<String, Object> modelData = PFDataFromVSCompanion.createModelData(ProjectUtils.createTestExec());
            modelData.put("getListenPort", 8001);
            modelData.put("isUseSSL", false);

            List<TransactionFrame> frames = new ArrayList<>();
            image.accept(SIVisitor.builder().onTransaction(t -> {
                TransactionFrame frame = BaselineTestVSToPFConverter.toTransactionFrameBaselineTest("", modelData,
                        t.getRequest(), TransientResponse.convert(t.getResponses()), 0L);
                if (frame != null)
                    frames.add(frame);
            }).build());
            if (frames.isEmpty())
                throw new LisaException("No HTTP transaction in " + vsi, null);

            BaselineBuildSession session = new BaselineBuildSession(vsmmar.getMARInfo().getName(), frames.get(0),
                    null, null, null, true, null, 0L);
            session.getFrames().addAll(frames);
            PfiFile pfiFile = PathfinderHelper.createPfiFile(session, frames.get(0), new ArrayList<TransactionFrame>(),
                    BuilderType.EXPANDED_BASELINE, true);
            return BaselineTestPfiToMar.convertBaselinePfiToMar(pfiFile);
        } catch (LisaException e) {
            throw e;
        } catch (Exception e) {
            throw new LisaException(e.getMessage(), e);
        }
    }
}
